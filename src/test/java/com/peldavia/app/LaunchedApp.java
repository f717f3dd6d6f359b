package com.peldavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.peldavia.standin.ReactNativeStandIn;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app launched as Android does: the manifest's launcher taken to resumed, and React ready. */
final class LaunchedApp {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final ReactContext reactContext;
  final ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();

  private LaunchedApp(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    for (int i = 0; i < 500 && !ready(); i++) {
      frame();
      sleep();
    }
    this.reactContext = host.getReactInstanceManager().getCurrentReactContext();
    frame();
  }

  private boolean ready() {
    return host.getReactInstanceManager().getCurrentReactContext() != null
        && ReactNativeStandIn.jsCalls.stream().anyMatch(call -> "runApplication".equals(call.method));
  }

  @SuppressWarnings("unchecked")
  static LaunchedApp launch() throws ClassNotFoundException {
    ReactNativeStandIn.reset();
    Context application = RuntimeEnvironment.getApplication();
    Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Class<MainActivity> activityClass =
        (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
    return new LaunchedApp(Robolectric.buildActivity(activityClass, launcher).setup());
  }

  /** One frame on the main thread: posted work, then layout and draw. */
  void frame() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  /** Lets React's own threads (JS and native modules) run. */
  static void sleep() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  void close() {
    controller.pause().stop().destroy();
    host.clear();
  }
}
