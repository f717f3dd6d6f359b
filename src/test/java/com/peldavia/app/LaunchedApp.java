package com.peldavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.peldavia.standin.ReactNativeStandIn;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app launched as Android does, for each test: the manifest's launcher taken to resumed and
 * React ready; then closed.
 */
public class LaunchedApp extends ExternalResource {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  ReactNativeHost host;
  private int nextTag = 1000;

  @Override
  @SuppressWarnings("unchecked")
  protected void before() throws ClassNotFoundException {
    // jsCalls is static, so each test starts from an empty record.
    ReactNativeStandIn.reset();
    Context application = RuntimeEnvironment.getApplication();
    host = ((ReactApplication) application).getReactNativeHost();
    // The launcher activity is read from the manifest, so the test follows whatever activity the
    // manifest names.
    Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Class<MainActivity> activityClass =
        (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
    controller = Robolectric.buildActivity(activityClass, launcher).setup();
    activity = controller.get();
    // Ready: React runs the app, and MainActivity has heard that the context is there.
    waitFor(() -> !sent("runApplication").isEmpty() && !sent("AndroidKeyboardHeightChanged").isEmpty());
  }

  ReactContext reactContext() {
    return host.getReactInstanceManager().getCurrentReactContext();
  }

  UIManagerModule uiManager() {
    return reactContext().getNativeModule(UIManagerModule.class);
  }

  /** The last arguments of each JS call that names this method or event: an event's payload. */
  static List<Object> sent(String name) {
    return ReactNativeStandIn.jsCalls.stream()
        .filter(call -> name.equals(call.method) || call.arguments.contains(name))
        .map(call -> call.arguments.get(call.arguments.size() - 1))
        .collect(Collectors.toList());
  }

  /** One frame on the main thread: posted work, then layout and draw. */
  void frame() {
    // The paused main looper's clock moves on by one 16 ms frame, and what falls due in it runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  /** Runs frames, letting React's own threads (JS, native modules) go on, until the condition holds. */
  void waitFor(BooleanSupplier condition) {
    // There are at most 500 rounds with a 10 ms sleep each, about 5 s. After that it returns
    // without failing, and the caller's asserts report the failure.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      frame();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    // One more frame runs work queued by the last round.
    frame();
  }

  /** Plays JS: the call runs on the native modules thread as the bridge runs it, then the batch ends. */
  void js(Runnable call) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    reactContext().runOnNativeModulesQueueThread(() -> {
      call.run();
      // UI operations queued by the call are applied only when the batch ends, as after a bridge
      // batch.
      uiManager().onBatchComplete();
      done.countDown();
    });
    // After 10 s this goes on without failing.
    done.await(10, TimeUnit.SECONDS);
    frame();
  }

  /** Gives a view a React tag, as the view hierarchy gives one to its root views. */
  int tag(View view) throws InterruptedException {
    int tag = nextTag++;
    js(() -> uiManager().addUIBlock(hierarchy -> hierarchy.addRootView(tag, view)));
    return tag;
  }

  int rootTag() {
    // JS numbers arrive as Double.
    return ((Double) ((Map<?, ?>) sent("runApplication").get(0)).get("rootTag")).intValue();
  }

  /** Creates a view the JS way, through the manager registered for className, as child index of parent. */
  int createView(String className, Map<String, Object> props, int parentTag, int index) throws InterruptedException {
    int tag = nextTag++;
    js(() -> {
      // The third argument is the root the new view belongs to.
      uiManager().createView(tag, className, rootTag(), Arguments.makeNativeMap(props));
      uiManager().manageChildren(parentTag, null, null, Arguments.fromJavaArgs(new Object[] {tag}),
          Arguments.fromJavaArgs(new Object[] {index}), null);
    });
    return tag;
  }

  @Override
  protected void after() {
    // The host is cleared after the activity closes, so the next test builds a new React instance.
    controller.pause().stop().destroy();
    host.clear();
  }
}
