/*
 * Builds scroll views through the UI manager and the registered RCTScrollView and RCTView
 * managers, the way JS builds them. It then tests the package's ReactScrollView: anchoring,
 * initial scroll, visible-range and item-layout events, clipped subviews, and focus. The geometry
 * is always the same: a 300 px tall view, content as tall as its items, and 100 px items stacked
 * from the top, so item i spans i*100 to i*100+100. The current tags live in fields that
 * scrollView resets, and layout() must be called again whenever the items change.
 */
package com.peldavia.app;

import static com.peldavia.app.LaunchedApp.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.belvatix.lib.scrollview.ReactScrollView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactScrollViewTest {
  /**
   * collapsable false stops React from flattening a view away, so every tag resolves to a real
   * native view.
   */
  private static final Map<String, Object> VIEW = Map.of("collapsable", false);

  @Rule
  public final LaunchedApp app = new LaunchedApp();

  private int scrollTag;
  private int contentTag;
  private final List<Integer> itemTags = new ArrayList<>();

  /** An RCTScrollView 300 px tall whose content holds count items of 100 px, made as JS makes it. */
  private ReactScrollView scrollView(Map<String, Object> props, int count) throws InterruptedException {
    scrollTag = app.createView("RCTScrollView", props, app.rootTag(), 0);
    // The content view only gets the scroll view's props when they ask for clipped subviews, so
    // that removeClippedSubviews reaches it too.
    contentTag = app.createView("RCTView", props.containsKey("removeClippedSubviews") ? props : VIEW, scrollTag, 0);
    itemTags.clear();
    for (int i = 0; i < count; i++) {
      itemTags.add(app.createView("RCTView", VIEW, contentTag, i));
    }
    layout();
    return (ReactScrollView) app.uiManager().resolveView(scrollTag);
  }

  /** Lays the views out as React does after Yoga, children first: the items one under another. */
  private void layout() throws InterruptedException {
    app.js(() -> app.uiManager().addUIBlock(hierarchy -> {
      for (int i = 0; i < itemTags.size(); i++) {
        hierarchy.updateLayout(contentTag, itemTags.get(i), 0, 100 * i, 100, 100);
      }
      hierarchy.updateLayout(scrollTag, contentTag, 0, 0, 100, 100 * itemTags.size());
      hierarchy.updateLayout(app.rootTag(), scrollTag, 0, 0, 100, 300);
    }));
  }

  @Test
  public void itemsInsertedAboveTheFirstVisibleOneKeepItInPlaceAndTheOffsetStaysInTheContent() throws Exception {
    ReactScrollView view = scrollView(Map.of("maintainVisibleContentPosition", Map.of("minIndexForVisible", 0)), 10);
    view.scrollTo(0, 250);
    app.frame();
    View firstVisible = app.uiManager().resolveView(itemTags.get(3));
    // Item 3 starts at 300, so at scroll 250 its top sits 50 px below the view's top.
    int onScreen = firstVisible.getTop() - view.getScrollY();

    itemTags.add(0, app.createView("RCTView", VIEW, contentTag, 0));
    itemTags.add(1, app.createView("RCTView", VIEW, contentTag, 1));
    layout();
    app.frame();
    // Two 100 px items inserted at the top push every item down by 200, so the scroll has to go
    // from 250 to 450 for item 3 to stay 50 px down.
    assertEquals(450, view.getScrollY());
    assertEquals(onScreen, firstVisible.getTop() - view.getScrollY());

    view.scrollTo(0, 900);
    app.frame();
    itemTags.subList(6, 12).clear();
    layout();
    app.frame();
    // 900 is the bottom of 12 items (1200 px). Removing six leaves 600 px of content, and the
    // largest offset in a 300 px view is then 300.
    assertEquals(300, view.getScrollY());
  }

  @Test
  public void theBottomOfContentWithVerticalPaddingCanBeReached() throws Exception {
    ReactScrollView view = scrollView(Map.of("maintainVisibleContentPosition", Map.of("minIndexForVisible", 0)), 10);
    app.uiManager().resolveView(contentTag).setPadding(0, 20, 0, 20);
    app.frame();
    view.scrollTo(0, 700);
    // Pre-draw is dispatched by hand so its listeners run before the check. 700 = 1000 - 300 is
    // the largest offset, and it must still hold with the padding.
    view.getViewTreeObserver().dispatchOnPreDraw();
    assertEquals(700, view.getScrollY());
  }

  @Test
  public void aViewMadeFromTheContextAloneAnchorsAndSendsItemEvents() {
    // Built from the context alone and added straight to the activity, outside React's view
    // hierarchy.
    ReactScrollView view = new ReactScrollView(app.reactContext());
    view.maintainVisibleContentPosition_enabled = true;
    ReactViewGroup content = new ReactViewGroup(app.activity);
    view.addView(content);
    ((ViewGroup) app.activity.findViewById(android.R.id.content)).addView(view);
    app.frame();
    int layouts = sent("onItemsLayouts").size();
    content.addView(new ReactViewGroup(app.activity));
    // Adding one child must send one more onItemsLayouts event right away, with no frame in
    // between.
    assertEquals(layouts + 1, sent("onItemsLayouts").size());
  }

  @Test
  public void initialScrollGoesOnceToTheEndOrToAnItemPlusOffset() throws Exception {
    // end goes to 1000 - 300 = 700. Index 4 with offset 10 gives 400 + 20 = 420, because the 10 dp
    // offset becomes 20 px.
    assertEquals(700, scrollView(Map.of("initialScroll", Map.of("end", true)), 10).getScrollY());
    assertEquals(420, scrollView(Map.of("initialScroll", Map.of("index", 4, "offset", 10)), 10).getScrollY());
    ReactScrollView stickToBottom =
        scrollView(Map.of("initialScroll", Map.of("index", 4, "offset", 0, "stickToBottom", true)), 10);
    assertEquals(200, stickToBottom.getScrollY());

    stickToBottom.scrollTo(0, 0);
    itemTags.add(app.createView("RCTView", VIEW, contentTag, 10));
    layout();
    // After a scroll back to the top, an appended item must leave the offset at 0, because the
    // initial scroll is not applied again.
    assertEquals(0, stickToBottom.getScrollY());
  }

  private static Map<String, Object> range(int from, float fromPart, int to, float toPart) {
    return Map.of("fromIndex", (double) from, "fromIndexVisiblePart", (double) fromPart, "toIndex", (double) to,
        "toIndexVisiblePart", (double) toPart);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void visibleRangeIsSentWhenItMovesMoreThanATenth() throws Exception {
    ReactScrollView view = scrollView(Map.of(), 10);
    view.scrollTo(0, 5);
    app.frame();
    view.scrollTo(0, 55);
    app.frame();
    List<Map<String, Object>> ranges = new ArrayList<>();
    for (Object event : sent("onVisibleItemsRangeChange")) {
      Map<String, Object> range = new HashMap<>((Map<String, Object>) event);
      // fromReactTag must be the native id of the item at fromIndex. Both tags are then removed so
      // that only the indices and parts are compared.
      assertEquals(app.uiManager().resolveView(itemTags.get(((Double) range.get("fromIndex")).intValue())).getId(),
          ((Double) range.remove("fromReactTag")).intValue());
      range.remove("toReactTag");
      ranges.add(range);
    }
    assertEquals(List.of(range(0, 0.95f, 2, 0.95f), range(0, 0.4f, 3, 0.5f)), ranges);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void itemsLayoutsAreSentInDpAsADirectEvent() throws Exception {
    Map<String, Object> directEvents = (Map<String, Object>)
        app.uiManager().getConstantsForViewManager("RCTScrollView").toHashMap().get("directEventTypes");
    assertEquals(Map.of("registrationName", "onItemsLayouts"), directEvents.get("onItemsLayouts"));
    assertEquals(Map.of("registrationName", "onVisibleItemsRangeChange"), directEvents.get("onVisibleItemsRangeChange"));

    scrollView(Map.of(), 3);
    List<Object> layouts = sent("onItemsLayouts");
    // 100 px items are reported as 50 dp, the same density of 2 as in the offset tests.
    assertEquals(Map.of("items", List.of(
        Map.of("x", 0.0, "y", 0.0, "width", 50.0, "height", 50.0, "reactTag", (double) itemTags.get(0)),
        Map.of("x", 0.0, "y", 50.0, "width", 50.0, "height", 50.0, "reactTag", (double) itemTags.get(1)),
        Map.of("x", 0.0, "y", 100.0, "width", 50.0, "height", 50.0, "reactTag", (double) itemTags.get(2)))),
        layouts.get(layouts.size() - 1));
  }

  @Test
  public void clippedItemsStillCount() throws Exception {
    scrollView(Map.of("collapsable", false, "removeClippedSubviews", true), 10);
    app.js(() -> app.uiManager().updateView(scrollTag, "RCTScrollView", Arguments.makeNativeMap(
        Map.<String, Object>of("removeClippedSubviews", true))));
    // The content clips its children, so fewer than 10 stay attached, yet the last layouts event
    // still lists all 10 items.
    assertTrue(((ViewGroup) app.uiManager().resolveView(contentTag)).getChildCount() < 10);
    List<Object> layouts = sent("onItemsLayouts");
    assertEquals(10, ((List<?>) ((Map<?, ?>) layouts.get(layouts.size() - 1)).get("items")).size());
  }

  @Test
  public void aFocusedChildDoesNotScrollTheView() throws Exception {
    ReactScrollView view = scrollView(Map.of(), 10);
    View item = app.uiManager().resolveView(itemTags.get(8));
    // Item 8 spans 800 to 900, below the 300 px view; asking for its rectangle on screen and then
    // giving it focus are both ways a plain ScrollView would scroll to it.
    item.requestRectangleOnScreen(new Rect(0, 0, 100, 100), true);
    item.setFocusableInTouchMode(true);
    item.requestFocus();
    app.frame();
    assertEquals(0, view.getScrollY());
  }
}
