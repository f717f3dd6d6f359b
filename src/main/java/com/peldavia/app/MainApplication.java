/*
 * Application class that keeps one ReactNativeHost for the app's lifetime and gives it to React
 * Native through ReactApplication. The host turns on developer support only in debug builds, loads
 * the bundle's entry module "index" and registers four packages in a fixed order. onCreate
 * prepares SoLoader so that React Native's native libraries can load.
 */
package com.peldavia.app;

import android.app.Application;

import com.belvatix.lib.BelvatixAppPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The library's package comes last so that its view managers replace React Native's of the
      // same name.
      return Arrays.asList(
        new MainReactPackage(),
        new RNGestureHandlerPackage(),
        new SplashScreenReactPackage(),
        new BelvatixAppPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // This has to run before anything loads React Native's native code, which is why it comes
    // right after super.onCreate.
    SoLoader.init(this, /* native exopackage */ false);
  }
}
