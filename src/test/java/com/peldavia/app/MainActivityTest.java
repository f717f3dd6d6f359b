/*
 * Drives MainActivity in the launched app and checks what it shows and what reaches JS. At start
 * that is the splash dialog and the gesture-handler root view. It also covers soft-keyboard
 * heights sent as events in dp, links held until React is ready, and configuration changes
 * rebroadcast to receivers registered through the activity. Two tests recreate the React context
 * in the background and use the gap before it is ready to check what is held and what is sent
 * later.
 */
package com.peldavia.app;

import static com.peldavia.app.LaunchedApp.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.facebook.react.ReactRootView;
import com.peldavia.standin.ReactNativeStandIn;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule
  public final LaunchedApp app = new LaunchedApp();

  @Test
  public void startShowsTheSplashAndTheGestureHandlerRootViewRunningBelvatix() {
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    // The splash's theme and its layout are both identified by their resource ids.
    assertEquals(R.style.CommonSplashTheme,
        (int) shadowOf((ContextThemeWrapper) splash.getContext()).callGetThemeResId());
    View splashLayout = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(R.layout.launch_screen, shadowOf(splashLayout).getSourceLayoutResId());

    ReactRootView rootView = (ReactRootView) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(rootView instanceof RNGestureHandlerEnabledRootView);
    // The root view's module name and the runApplication call must name the same JS app.
    assertEquals("belvatix", rootView.getJSModuleName());
    assertTrue(ReactNativeStandIn.jsCalls.stream().anyMatch(
        call -> "runApplication".equals(call.method) && "belvatix".equals(call.arguments.get(0))));
  }

  /** Plays the soft keyboard: it covers the bottom of the window's visible frame, and windows lay out. */
  private void keyboard(int heightPx) {
    Display display = ShadowDisplay.getDefaultDisplay();
    // Shrinking the display by the keyboard's height lowers the bottom of the visible frame, and
    // every window then gets a global-layout pass.
    shadowOf(display).setHeight(app.activity.getResources().getDisplayMetrics().heightPixels - heightPx);
    WindowManagerGlobal.getInstance().getWindowViews()
        .forEach(view -> view.getViewTreeObserver().dispatchOnGlobalLayout());
  }

  @Test
  public void keyboardHeightChangesReachJsInDp() {
    keyboard(600);
    keyboard(600);
    keyboard(0);
    // Two equal heights send only one event, so three maps are expected: the 0.0 from startup, 600
    // px arriving as 300 dp, and 0.0 again when the keyboard closes.
    assertEquals(List.of(Collections.singletonMap("height", 0.0), Collections.singletonMap("height", 300.0),
        Collections.singletonMap("height", 0.0)), sent("AndroidKeyboardHeightChanged"));
  }

  @Test
  public void heightMeasuredBeforeReactIsReadyIsSentOnceItIs() {
    // While the new context is not ready, the measured height must be held back, so only the
    // startup event is counted until waitFor lets the context come up.
    app.host.getReactInstanceManager().recreateReactContextInBackground();
    keyboard(600);
    assertEquals(1, sent("AndroidKeyboardHeightChanged").size());
    app.waitFor(() -> sent("AndroidKeyboardHeightChanged").size() == 2);
    assertEquals(Collections.singletonMap("height", 300.0), sent("AndroidKeyboardHeightChanged").get(1));
  }

  private static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  @Test
  public void intentsBeforeReactIsReadyAreHeldKeepingTheLatestAndLaterOnesGoOnAtOnce() {
    app.host.getReactInstanceManager().recreateReactContextInBackground();
    app.activity.onNewIntent(link("belvatix://first"));
    app.activity.onNewIntent(link("belvatix://second"));
    assertTrue(sent("url").isEmpty());

    app.waitFor(() -> !sent("url").isEmpty());
    assertEquals(List.of(Collections.singletonMap("url", "belvatix://second")), sent("url"));

    app.activity.onNewIntent(link("belvatix://third"));
    // Once React is ready, a new link is sent at once, with no waiting, as the second url event.
    assertEquals(Collections.singletonMap("url", "belvatix://third"), sent("url").get(1));
  }

  @Test
  public void configurationChangeIsBroadcastToAReceiverRegisteredThroughTheActivity() {
    List<Configuration> received = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent.getParcelableExtra("newConfig"));
      }
    };
    app.activity.registerReceiver(receiver, new IntentFilter("onConfigurationChanged"));
    ShadowApplication.Wrapper registered = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
        .stream().filter(wrapper -> wrapper.broadcastReceiver == receiver).findFirst().get();
    // Only the exported and not-exported bits are compared, and the registration must end up not
    // exported even though the call passed neither flag.
    assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));

    Configuration landscape = new Configuration(app.activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    app.controller.configurationChange(landscape);
    // frame() lets the main looper deliver the broadcast before the count is checked.
    app.frame();
    assertEquals(1, received.size());
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, received.get(0).orientation);
  }
}
