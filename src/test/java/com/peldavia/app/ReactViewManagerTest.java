/*
 * Tests the package's ReactViewManager on views created the way JS creates them. A raised view
 * must draw its shadow itself in a layered background, with native elevation left at zero. A flat
 * view keeps React Native's background drawable. A second test checks that the manager's per-view
 * shadow map lets go of a view once nothing else refers to it.
 */
package com.peldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Outline;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;

import com.belvatix.lib.view.ReactViewManager;
import com.facebook.react.views.view.ReactViewBackgroundDrawable;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactViewManagerTest {
  @Rule
  public final LaunchedApp app = new LaunchedApp();

  private ReactViewGroup view(double elevation) throws InterruptedException {
    // The colours are passed as doubles because numbers from JS arrive as doubles.
    int tag = app.createView("RCTView", Map.of("collapsable", false, "elevation", elevation,
        "backgroundColor", (double) 0xFF336699, "borderRadius", 8.0, "shadowColor", (double) 0xFF000000),
        app.rootTag(), 0);
    return (ReactViewGroup) app.uiManager().resolveView(tag);
  }

  @Test
  public void elevationGivesAShadowBackgroundInsteadOfTheNativeElevation() throws Exception {
    ReactViewGroup raised = view(6);
    assertEquals(0f, raised.getElevation(), 0f);
    ShapeDrawable shape = (ShapeDrawable) ((LayerDrawable) raised.getBackground()).getDrawable(0);
    assertEquals(0xFF336699, shape.getPaint().getColor());
    assertEquals(0xFF000000, shadowOf(shape.getPaint()).getShadowColor());
    assertEquals(2f, shadowOf(shape.getPaint()).getShadowRadius(), 0.001f);
    Outline outline = new Outline();
    // The shape has no size until it is resized; at 100 x 100, getOutline can report its corner
    // radius.
    shape.getShape().resize(100, 100);
    shape.getShape().getOutline(outline);
    assertEquals(8f, outline.getRadius(), 0.001f);

    assertTrue(view(0).getBackground() instanceof ReactViewBackgroundDrawable);
  }

  @Test
  public void aDroppedViewLeavesTheShadowInfos() {
    ReactViewManager manager = new ReactViewManager();
    manager.setElevation(new ReactViewGroup(app.activity), 6);
    // System.gc() is only a request, so it is repeated up to 50 times until the entry for the now
    // unreferenced view is gone.
    for (int i = 0; i < 50 && !manager.mViewShadowInfos.isEmpty(); i++) {
      System.gc();
    }
    assertTrue(manager.mViewShadowInfos.isEmpty());
  }
}
