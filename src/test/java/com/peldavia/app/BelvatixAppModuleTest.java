/*
 * Tests the module's getScrollViewContentOffset. The method is called on React's native modules
 * thread the way JS would call it, and the test reads the callback that reaches JS. Each case puts
 * 1000 x 1000 px of content in a 100 x 100 view, scrolls it, gives it a React tag and expects the
 * offset in dp. A view that is not a scroll view reports zero.
 */
package com.peldavia.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.belvatix.lib.BelvatixAppModule;
import com.facebook.react.bridge.CallbackImpl;
import com.peldavia.standin.ReactNativeStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelvatixAppModuleTest {
  @Rule
  public final LaunchedApp app = new LaunchedApp();

  /** A 100 x 100 px view around 1000 x 1000 px of content, scrolled by (x, y) px. */
  private <T extends FrameLayout> T scrolled(T view, int x, int y) {
    View content = new View(app.activity);
    view.addView(content, new ViewGroup.LayoutParams(1000, 1000));
    view.layout(0, 0, 100, 100);
    content.layout(0, 0, 1000, 1000);
    view.scrollTo(x, y);
    return view;
  }

  private Object contentOffset(View view) throws InterruptedException {
    int tag = app.tag(view);
    // The callback id is the view's tag, so the matching call can be picked out from all the
    // recorded JS calls below.
    app.js(() -> ((BelvatixAppModule) app.reactContext().getCatalystInstance().getNativeModule("BelvatixApp"))
        .getScrollViewContentOffset(tag, new CallbackImpl(app.reactContext().getCatalystInstance(), tag)));
    app.frame();
    return ReactNativeStandIn.jsCalls.stream().filter(call -> call.module == null && call.callbackId == tag)
        .findFirst().get().arguments;
  }

  @Test
  public void scrollViewContentOffsetIsSentInDp() throws Exception {
    // 300 px scrolled is expected as 150 dp, so the test screen has density 2; 400 px across
    // likewise gives 200.
    assertEquals(List.of(Map.of("x", 0.0, "y", 150.0)), contentOffset(scrolled(new ScrollView(app.activity), 0, 300)));
    assertEquals(List.of(Map.of("x", 200.0, "y", 0.0)),
        contentOffset(scrolled(new HorizontalScrollView(app.activity), 400, 0)));
    assertEquals(List.of(Map.of("x", 0.0, "y", 0.0)), contentOffset(scrolled(new FrameLayout(app.activity), 0, 300)));
  }
}
