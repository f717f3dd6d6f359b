/*
 * Hosts the React Native root and bridges native events to JavaScript. A HeightProvider listener
 * reports the keyboard height, which is remembered and, once a React context exists, emitted as
 * AndroidKeyboardHeightChanged in dp. The activity registers for React instance events so that,
 * when the context starts, it replays the last height and any intent that arrived too early.
 * Configuration changes are rebroadcast as an app intent, and receivers registered through the
 * activity are marked not exported on API 33 and up.
 */
package com.peldavia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.PixelUtil;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import expo.modules.ReactActivityDelegateWrapper;

import javax.annotation.Nullable;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity implements ReactInstanceManager.ReactInstanceEventListener  {

  @Nullable private Intent unprocessedIntent = null;
  /**
   * Last height in pixels, starting at 0, so a height reported before React is ready is still
   * delivered in onReactContextInitialized.
   */
  private int mLastHeightChanged;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.show(this, R.style.CommonSplashTheme);
    // Passing null rather than savedInstanceState means no saved state is handed to the base
    // activity when it is recreated.
    super.onCreate(null);
    new HeightProvider(this).init().setHeightListener(new HeightProvider.HeightListener() { // override HeightListener
      @Override
      public void onHeightChanged(int height) {
        mLastHeightChanged = height;
        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
          emitAndroidKeyboardHeightChanged(reactContext, height);
        }
      }
    });
    getReactInstanceManager().addReactInstanceEventListener(this);
  }

  @Override
  protected void onDestroy() {
    // Undoes the listener registration made in onCreate.
    getReactInstanceManager().removeReactInstanceEventListener(this);
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    sendBroadcast(intent);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Only one intent is held; a second intent that arrives before the context exists replaces the
    // first.
    if (getReactInstanceManager().getCurrentReactContext() == null) {
      unprocessedIntent = intent;
    } else {
      super.onNewIntent(intent);
    }
  }

  @Override
  public void onReactContextInitialized(ReactContext context) {
    if (unprocessedIntent != null) {
      Intent intent = unprocessedIntent;
      // Cleared before replaying so that onNewIntent, now seeing a live context, passes the intent
      // to super instead of storing it again.
      unprocessedIntent = null;
      onNewIntent(intent);
    }
    emitAndroidKeyboardHeightChanged(context, mLastHeightChanged);
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegateWrapper(this,
      new ReactActivityDelegate(this, getMainComponentName()) {
        @Override
        protected ReactRootView createRootView() {
          return new RNGestureHandlerEnabledRootView(MainActivity.this);
        }
      });
  }

  @Override
  protected String getMainComponentName() {
    // Must match the component name registered on the JavaScript side.
    return "belvatix";
  }

  /**
   * Custom function that emits keyboard height changed event
   */
  private void emitAndroidKeyboardHeightChanged(ReactContext reactContext, int height) {
    WritableMap event = Arguments.createMap();
    // Pixels become density-independent units, e.g. 840 px at density 2.625 gives 320.
    event.putDouble("height", PixelUtil.toDIPFromPixel(height));

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("AndroidKeyboardHeightChanged", event);
  }

  @Override
  public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
    // From API 33 on, receivers must state whether they are exported; these only hear the app's own
    // broadcasts, so they are not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      return super.registerReceiver(receiver, filter);
    }
  }
}
