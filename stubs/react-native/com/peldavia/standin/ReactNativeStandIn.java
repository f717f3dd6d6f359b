/*
 * Stand-in for React Native's native side under Robolectric. The JS engine, the JNI bridge
 * (libreactnativejni) and Yoga are native code that can't load on the JVM. robolectric.properties
 * instruments the packages of React Native that hold native methods, which turns every native method
 * into a no-op, and lists the shadows below, which fill in the rest: SoLoader loads nothing, native
 * maps and arrays keep what is put in them in Java collections, Yoga hands out node handles, and the
 * bridge runs no JS but records each call into JS and each JS callback in jsCalls. Loading the bundle
 * ends only once the main thread has done what it was doing (creating the activity that started
 * React), as a real bundle takes that long to load on a device.
 */
package com.peldavia.standin;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.yoga.YogaNative;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

public final class ReactNativeStandIn {

  /** A call into JS: a module's method, or (module null) the JS callback callbackId. */
  public static final class JsCall {
    public final String module;
    public final String method;
    public final int callbackId;
    public final List<Object> arguments;

    JsCall(String module, String method, int callbackId, NativeArray arguments) {
      this.module = module;
      this.method = method;
      this.callbackId = callbackId;
      this.arguments = ((ReadableNativeArray) arguments).toArrayList();
    }

    @Override
    public String toString() {
      return (module == null ? "callback #" + callbackId : module + "." + method) + arguments;
    }
  }

  public static final List<JsCall> jsCalls = new CopyOnWriteArrayList<>();

  private ReactNativeStandIn() {}

  /**
   * Robolectric keeps static state across tests and calls no custom shadow's resetter: this clears
   * the recorded calls and React's frame singleton, and pauses frames, which React's frame callback
   * would otherwise post for ever.
   */
  public static void reset() {
    jsCalls.clear();
    try {
      Field instance = ReactChoreographer.class.getDeclaredField("sInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    ShadowChoreographer.setPaused(true);
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Double) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableNativeMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  @Implements(value = SoLoader.class, isInAndroidSdk = false)
  public static class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    protected static void init(Context context, int flags) {
    }

    @Implementation
    protected static void init(Context context, int flags, SoFileLoader soFileLoader) {
    }

    /**
     * Loads nothing and reports success; the real SoLoader loads the named native library.
     */
    @Implementation
    protected static boolean loadLibrary(String shortName) {
      return true;
    }

    @Implementation
    protected static boolean loadLibrary(String shortName, int loadFlags) {
      return true;
    }
  }

  @Implements(value = NativeLoader.class, isInAndroidSdk = false)
  public static class ShadowNativeLoader {
    @Implementation
    protected static boolean loadLibrary(String shortName) {
      return true;
    }
  }

  @Implements(value = NativeMap.class, isInAndroidSdk = false)
  public static class ShadowNativeMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Implementation
    public String toString() {
      return values.toString();
    }
  }

  @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeMap extends ShadowNativeMap {
    @Implementation
    protected String[] importKeys() {
      return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
      return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
      return values.values().stream().map(ReactNativeStandIn::typeOf).toArray();
    }
  }

  @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected static HybridData initHybrid() {
      return new HybridData();
    }

    @Implementation
    protected void putBoolean(String key, boolean value) {
      values.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
      values.put(key, value);
    }

    /** Native maps keep every number as a double; getInt casts it back. */
    @Implementation
    protected void putInt(String key, int value) {
      values.put(key, (double) value);
    }

    @Implementation
    protected void putNull(String key) {
      values.put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
      values.put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
      values.put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
      values.put(key, value);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
      values.putAll(((ShadowNativeMap) Shadow.extract(source)).values);
    }
  }

  @Implements(value = NativeArray.class, isInAndroidSdk = false)
  public static class ShadowNativeArray {
    final List<Object> values = new ArrayList<>();

    @Implementation
    public String toString() {
      return values.toString();
    }
  }

  @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    @Implementation
    protected Object[] importArray() {
      return values.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
      return values.stream().map(ReactNativeStandIn::typeOf).toArray();
    }
  }

  @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    protected static HybridData initHybrid() {
      return new HybridData();
    }

    @Implementation
    protected void pushNull() {
      values.add(null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
      values.add(value);
    }

    @Implementation
    protected void pushDouble(double value) {
      values.add(value);
    }

    @Implementation
    protected void pushInt(int value) {
      values.add((double) value);
    }

    @Implementation
    protected void pushString(String value) {
      values.add(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray array) {
      values.add(array);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap map) {
      values.add(map);
    }
  }

  @Implements(value = CatalystInstanceImpl.class, isInAndroidSdk = false)
  public static class ShadowCatalystInstanceImpl {
    @Implementation
    protected static HybridData initHybrid() {
      return new HybridData();
    }

    @Implementation
    protected void jniLoadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously)
        throws InterruptedException {
      CountDownLatch mainThreadReached = new CountDownLatch(1);
      new Handler(Looper.getMainLooper()).post(mainThreadReached::countDown);
      // Unlike React Native, which runs the bundle here, this only waits for the main thread, up
      // to ten seconds, and goes on even if that time passes.
      mainThreadReached.await(10, TimeUnit.SECONDS);
    }

    @Implementation
    protected void jniCallJSFunction(String module, String method, NativeArray arguments) {
      // Records the call instead of running it in JS; a callbackId of -1 marks a module call.
      jsCalls.add(new JsCall(module, method, -1, arguments));
    }

    @Implementation
    protected void jniCallJSCallback(int callbackID, NativeArray arguments) {
      jsCalls.add(new JsCall(null, null, callbackID, arguments));
    }
  }

  /** Yoga refuses a zero handle ("Failed to allocate native memory"): each node gets its own. */
  @Implements(value = YogaNative.class, isInAndroidSdk = false)
  public static class ShadowYogaNative {
    private static final AtomicLong handles = new AtomicLong();

    /**
     * Handles are distinct counter values starting at 1, not native memory as in Yoga.
     */
    @Implementation
    protected static long jni_YGConfigNewJNI() {
      return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewJNI() {
      return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewWithConfigJNI(long configPointer) {
      return handles.incrementAndGet();
    }
  }
}
