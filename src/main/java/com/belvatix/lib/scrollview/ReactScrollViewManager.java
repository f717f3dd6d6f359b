/*
 * Extends React Native's scroll view manager so that the views it makes are the package's
 * ReactScrollView. It copies two JS props straight into public fields of that view, which the view
 * reads for itself. The inherited props and events stay as they are. The direct event table gains
 * two entries, so JS handlers named onVisibleItemsRangeChange and onItemsLayouts receive the
 * view's events.
 */
package com.belvatix.lib.scrollview;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * React Native's scroll view manager with the anchoring ReactScrollView, its two props and its two
 * events.
 */
public class ReactScrollViewManager extends com.facebook.react.views.scroll.ReactScrollViewManager {

  @Override
  public ReactScrollView createViewInstance(ThemedReactContext context) {
    return new ReactScrollView(context, null);
  }

  /** React Native's shape: {minIndexForVisible}; null turns anchoring off. */
  @ReactProp(name = "maintainVisibleContentPosition")
  public void setMaintainVisibleContentPosition(ReactScrollView view, @Nullable ReadableMap value) {
    // Every update rewrites both fields, so a map without minIndexForVisible resets the index to 0
    // instead of keeping the earlier value.
    view.maintainVisibleContentPosition_enabled = value != null;
    view.maintainVisibleContentPosition_minIndexForVisible =
        value != null && value.hasKey("minIndexForVisible") ? value.getInt("minIndexForVisible") : 0;
  }

  /** {index, offset, end, stickToBottom}; the offset comes in dp, as every JS layout value. */
  @ReactProp(name = "initialScroll")
  public void setInitialScroll(ReactScrollView view, @Nullable ReadableMap value) {
    // A null map only clears the flag; index, offset and the two booleans keep their last values.
    view.mInitialScroll_Enabled = value != null;
    if (value == null) {
      return;
    }
    view.mInitialScroll_Index = value.hasKey("index") ? value.getInt("index") : 0;
    // The dp value becomes whole pixels: an offset of 10 dp at density 2 is 20 px.
    view.mInitialScroll_Offset =
        value.hasKey("offset") ? Math.round(PixelUtil.toPixelFromDIP(value.getDouble("offset"))) : 0;
    view.mInitialScroll_End = value.hasKey("end") && value.getBoolean("end");
    view.mInitialScroll_StickToBottom = value.hasKey("stickToBottom") && value.getBoolean("stickToBottom");
  }

  @Override
  public @Nullable Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // The two entries are added to the map the parent returns, so the inherited scroll events stay
    // registered.
    Map<String, Object> eventTypeConstants = super.getExportedCustomDirectEventTypeConstants();
    eventTypeConstants.put("onVisibleItemsRangeChange", MapBuilder.of("registrationName", "onVisibleItemsRangeChange"));
    eventTypeConstants.put("onItemsLayouts", MapBuilder.of("registrationName", "onItemsLayouts"));
    return eventTypeConstants;
  }
}
