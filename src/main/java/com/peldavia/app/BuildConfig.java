package com.peldavia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.peldavia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 728;
  public static final String VERSION_NAME = "728";
}
