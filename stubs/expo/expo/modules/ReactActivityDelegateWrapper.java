/*
 * Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper. Expo's Android code is Kotlin resting
 * on expo-modules-core, which only Expo's Gradle plugin builds, so it can't be built with Maven here.
 * This stand-in has no Expo modules: it hands each call that ReactActivity makes on to the wrapped
 * delegate, so that the delegate's own overrides (createRootView) take effect.
 */
package expo.modules;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.PermissionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  /** The delegate's protected methods are reached by reflection, as Expo's wrapper does. */
  private Object invokeDelegate(String name, Class<?> parameterType, Object... args) {
    try {
      Method method = parameterType == null
        ? ReactActivityDelegate.class.getDeclaredMethod(name)
        : ReactActivityDelegate.class.getDeclaredMethod(name, parameterType);
      method.setAccessible(true);
      return method.invoke(delegate, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new RuntimeException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Only forwards; Expo's wrapper also notifies its modules' activity lifecycle listeners here.
    invokeDelegate("onCreate", Bundle.class, savedInstanceState);
  }

  @Override
  protected void loadApp(String appKey) {
    invokeDelegate("loadApp", String.class, appKey);
  }

  @Override
  protected void onPause() {
    invokeDelegate("onPause", null);
  }

  @Override
  protected void onResume() {
    invokeDelegate("onResume", null);
  }

  @Override
  protected void onDestroy() {
    invokeDelegate("onDestroy", null);
  }

  @Override
  protected ReactNativeHost getReactNativeHost() {
    return (ReactNativeHost) invokeDelegate("getReactNativeHost", null);
  }

  @Override
  public ReactInstanceManager getReactInstanceManager() {
    return delegate.getReactInstanceManager();
  }

  @Override
  public String getMainComponentName() {
    return delegate.getMainComponentName();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return delegate.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return delegate.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    return delegate.onKeyLongPress(keyCode, event);
  }

  @Override
  public boolean onBackPressed() {
    return delegate.onBackPressed();
  }

  @Override
  public boolean onNewIntent(Intent intent) {
    return delegate.onNewIntent(intent);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    delegate.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    delegate.onConfigurationChanged(newConfig);
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    delegate.requestPermissions(permissions, requestCode, listener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
