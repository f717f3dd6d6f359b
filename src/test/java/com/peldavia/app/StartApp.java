/*
 * Runs the same launch as the tests but prints instead of asserting. It prints the activity and
 * its lifecycle state, whether the splash dialog shows and its view tree, the React root view with
 * its JS module name, and every call recorded as going to JS. Nothing in the output can fail the
 * run; only an exception does.
 */
package com.peldavia.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.peldavia.standin.ReactNativeStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, with Robolectric as the app's host: launches the app as Android does and prints what
 * is on screen and what reached JS. Run it with `mvn test -Dtest=StartApp`; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Rule
  public final LaunchedApp app = new LaunchedApp();

  @Test
  public void start() {
    Dialog splash = ShadowDialog.getLatestDialog();
    System.out.println("Activity: " + app.activity.getClass().getName() + ", " + app.controller.get().getLifecycle().getCurrentState());
    System.out.println("Splash dialog showing: " + (splash != null && splash.isShowing()));
    // No splash dialog may have been shown, so both prints guard against null.
    if (splash != null) {
      System.out.println("Splash layout: " + describe(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)));
    }
    ReactRootView rootView = (ReactRootView) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("Root view: " + rootView.getClass().getName() + " running \"" + rootView.getJSModuleName() + "\"");
    System.out.println("Calls into JS:");
    ReactNativeStandIn.jsCalls.forEach(call -> System.out.println("  " + call));
  }

  /**
   * Walks the tree depth-first. Each view prints as its simple class name, with a TextView's text
   * in quotes, and children go in brackets separated by commas; a group without children gets no
   * brackets.
   */
  private static String describe(View view) {
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    StringBuilder description = new StringBuilder(view.getClass().getSimpleName() + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        description.append(i == 0 ? " [" : ", ").append(describe(((ViewGroup) view).getChildAt(i)));
      }
      description.append(((ViewGroup) view).getChildCount() > 0 ? "]" : "");
    }
    return description.toString();
  }
}
