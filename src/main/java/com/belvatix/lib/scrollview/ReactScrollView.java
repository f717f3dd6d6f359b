package com.belvatix.lib.scrollview;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.view.ReactViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

/**
 * ScrollView that can keep its visible content anchored while items change, and reports
 * visible item ranges and item layouts to JS.
 */
public class ReactScrollView extends com.facebook.react.views.scroll.ReactScrollView {

  @Nullable
  private static Field sScrollerField;
  private static boolean sTriedToGetScrollerField = false;

  @Nullable private OverScroller mScroller;
  @Nullable private View mFirstVisibleChild;
  @Nullable private VisibleItemsRange mPreviousVisibleItemsRange;
  private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

  private ViewGroup.OnHierarchyChangeListener mOnContentViewGroupHierarchyChangeListener;
  private boolean mContentViewGroupInitialLayoutFound;
  private int mFirstVisibleChildTop = 0;

  public boolean maintainVisibleContentPosition_enabled = false;
  public int maintainVisibleContentPosition_minIndexForVisible = 0;

  private boolean mInitialScrollItem_OnceScrolled = false;
  public boolean mInitialScroll_Enabled=false;
  public boolean mInitialScroll_End=false;
  public int mInitialScroll_Index;
  public int mInitialScroll_Offset=0;
  public boolean mInitialScroll_StickToBottom=false;

  private ReactViewGroup mContentViewGroup;

  public ReactScrollView(ReactContext context) {
    this(context, null);
  }

  public ReactScrollView(ReactContext context, @Nullable FpsListener fpsListener) {
    super(context, fpsListener);

    mScroller = getOverScrollerFromParent();
    mContentViewGroupInitialLayoutFound = false;

    mPreDrawListener = this::onPreDraw;

    mOnContentViewGroupHierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {
      @Override
      public void onChildViewAdded(View parent, View child) {
        // new child view added
        emitVisibleItemsRangeChangedEvent();
        emitItemsLayouts();
      }

      @Override
      public void onChildViewRemoved(View parent, View child) {
        // the child view removed
        emitVisibleItemsRangeChangedEvent();
        emitItemsLayouts();
      }
    };
  }

  /**
   * Keeps the first visible child at the same on-screen position and clamps the scroll offset
   * to the content bounds. Returns false to cancel the current draw when the offset was changed.
   */
  private boolean onPreDraw() {
    if (mContentViewGroup == null) {
      return true;
    }

    // Remember the offset before any correction so each branch can tell whether setScrollY
    // actually moved the view; setScrollY may clamp, leaving the offset unchanged.
    int initialScrollY = getScrollY();

    // The anchor is only trusted while it is still a content item; a removed view gives index -1,
    // so a new anchor is captured instead.
    if(mFirstVisibleChild != null && getContentItemIndexOf(mFirstVisibleChild)>=0){
      int firstVisibleChildNewTop = mFirstVisibleChild.getTop() - mContentViewGroup.getPaddingTop();
      // Positive delta means content was inserted above the anchor and pushed it down by that many
      // pixels, so scrolling down by the same amount keeps it in place.
      int delta = firstVisibleChildNewTop - mFirstVisibleChildTop;
      if (delta != 0) {
        setScrollY(getScrollY() + delta);

        // the scroll position did not actually change
        if (getScrollY() == initialScrollY) {
          return true;
        }

        // Make sure the OverScroller of the ScrollView replicates the motion
        if (mScroller != null && !mScroller.isFinished()) {
          int height = getHeight() - getPaddingBottom() - getPaddingTop();
          // -1 when the fling moves toward the top and 1 otherwise, since getCurrVelocity has no
          // sign.
          int direction = mScroller.getCurrY() - mScroller.getStartY() < 0 ? -1 : 1;
          int velocityY = (int) (direction * mScroller.getCurrVelocity());
          mScroller.abortAnimation();
          // Restart the fling from the corrected offset with the same speed so an ongoing fling
          // does not jump back to its old target; the overscroll range is half the visible height.
          mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, Integer.MAX_VALUE, 0, height / 2);
        }

        // Returning false cancels this frame so the shifted content is never drawn at the
        // uncorrected offset.
        return false;
      }
    } else {
      captureFirstVisibleChild();
    }

    // Clamp to valid scroll range
    if (getScrollY() < 0) {
      setScrollY(0);

      // the scroll position did not actually change
      if (getScrollY() == initialScrollY) {
        return true;
      }

      // Make sure the OverScroller of the ScrollView replicates the motion
      if (mScroller != null && !mScroller.isFinished()) {
        mScroller.abortAnimation();
      }

      return false;
    }

    // check bottom
    if (mContentViewGroup != null) {
      // Content height, its padding included, minus the inner viewport height, never below 0; e.g.
      // 1000 of content and an 800 viewport gives 200, as ScrollView's own scroll range.
      final int maxScrollY =
              Math.max(
                      0,
                      mContentViewGroup.getHeight()
                              - (getHeight() - getPaddingBottom() - getPaddingTop()));

      if (getScrollY() > maxScrollY) {
        setScrollY(maxScrollY);
        if (getScrollY() == initialScrollY) {
          // the scroll position did not actually change
          return true;
        }

        if (mScroller != null && !mScroller.isFinished()) {
          mScroller.abortAnimation();
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Get the private OverScroller mScroller from ScrollView (which is not surfaced through
   * any public API). This allows onPreDraw to correct the scroll in sync with the OverScroller
   * instance.
   */
  @Nullable
  private OverScroller getOverScrollerFromParent() {
    OverScroller scroller = null;

    // The reflective lookup runs once per process and the result is shared by all instances; if
    // the field is missing every later instance gets a null scroller.
    if (!sTriedToGetScrollerField) {
      sTriedToGetScrollerField = true;
      try {
        sScrollerField = ScrollView.class.getDeclaredField("mScroller");
        sScrollerField.setAccessible(true);
      } catch (NoSuchFieldException e) {
        Log.w("ReactNative", "Failed to get mScroller field for ScrollView! "
                + "This app will exhibit the bounce-back scrolling bug :(");
      }
    }

    if (sScrollerField != null) {
      try {
        Object scrollerValue = sScrollerField.get(this);
        if (scrollerValue instanceof OverScroller) {
          scroller = (OverScroller) scrollerValue;
        } else {
          Log.w("ReactNative", "Failed to cast mScroller field in ScrollView (probably due to OEM changes to AOSP)! "
                  + "This app will exhibit the bounce-back scrolling bug :(");
        }
      } catch (IllegalAccessException e) {
        // Failure here is unchecked because setAccessible already succeeded, so an access error is
        // unexpected.
        throw new RuntimeException("Failed to get mScroller from ScrollView!", e);
      }
    }

    return scroller;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // Re-anchor on every scroll so later insertions are measured against the item that is visible
    // now.
    captureFirstVisibleChild();
    emitVisibleItemsRangeChangedEvent();
    super.onScrollChanged(l, t, oldl, oldt);
  }

  /**
   * Remembers the first content item, starting at minIndexForVisible, whose top is at or below
   * the scroll offset, together with its top position.
   */
  private void captureFirstVisibleChild() {
    if (!maintainVisibleContentPosition_enabled) return;
    if(mContentViewGroup == null) return;
    // Items before minIndexForVisible are never chosen as the anchor; if none qualifies the
    // previous anchor is kept.
    for(int i = maintainVisibleContentPosition_minIndexForVisible; i < getContentItemsCount(); i += 1) {
      View child = getContentItemAt(i);
      if (child.getTop() >= getScrollY()) {
        mFirstVisibleChild = child;
        mFirstVisibleChildTop = child.getTop() - mContentViewGroup.getPaddingTop();
        break;
      }
    }
  }

  @Override
  public void onChildViewAdded(View parent, View child) {
    super.onChildViewAdded(parent, child);
    // Only a ReactViewGroup added directly to this view becomes the content container; other
    // children do not change it.
    if(parent == this && child instanceof ReactViewGroup) {
      mContentViewGroup = (ReactViewGroup)child;
      mContentViewGroup.setOnHierarchyChangeListener(mOnContentViewGroupHierarchyChangeListener);
      // keep the visible content anchored before each draw
      if (maintainVisibleContentPosition_enabled) {
        // The pre-draw listener is only attached when the flag is already true when content is
        // added; enabling it later has no effect until the content view is replaced.
        getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
      }
    }
  }

  @Override
  public void onChildViewRemoved(View parent, View child) {
    super.onChildViewRemoved(parent, child);
    // the scrollview child has changed.
    mFirstVisibleChild = null;
    if(mContentViewGroup!=null){
      mContentViewGroup.setOnHierarchyChangeListener(null);
    }
    mContentViewGroup = null;
    getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
  }

  private void performInitialScroll() {
    // Wait for both a content layout and a non-zero own height, since item positions and the
    // viewport size are needed to compute the target offset.
    if (!mContentViewGroupInitialLayoutFound) return;
    if (getHeight() <= 0) return;

    if (!mInitialScrollItem_OnceScrolled) {
      // The flag is set before scrolling so the initial scroll happens at most once, even when it
      // is disabled or the index has no item.
      mInitialScrollItem_OnceScrolled = true;

      if (mInitialScroll_Enabled) {
        if (mInitialScroll_End) {
          // scroll to end
          int endScrollY = mContentViewGroup.getHeight() - getHeight();
          setScrollY(endScrollY);

        } else {
          View item = getContentItemAt(mInitialScroll_Index);
          if (item != null) {
            if(mInitialScroll_StickToBottom){
              // Align the item's bottom with the viewport's bottom, then apply the offset.
              setScrollY(item.getBottom() - getHeight() + mInitialScroll_Offset);
            } else {
              setScrollY(item.getTop() + mInitialScroll_Offset);
            }
          }
        }

        // emit initial VisibleItemsRangeChange
        emitVisibleItemsRangeChangedEvent();
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    performInitialScroll();
    emitVisibleItemsRangeChangedEvent();
    emitItemsLayouts();
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    mContentViewGroupInitialLayoutFound = true;
    performInitialScroll();
    emitVisibleItemsRangeChangedEvent();
    emitItemsLayouts();
    // With anchoring on, the parent handler is skipped so it does not adjust the scroll position
    // against onPreDraw.
    if (!maintainVisibleContentPosition_enabled)
      super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
  }

  /**
   * convenience method to emit "onVisibleItemsRangeChange" event
   */
  public void emitVisibleItemsRangeChangedEvent() {
    if (mContentViewGroup == null) return;

    // find first item in visible rect

    int visibleRectTop = getScrollY() + 5;
    int visibleRectBottom = getScrollY() + getHeight() - 5;

    VisibleItemsRange visibleItemsRange = new VisibleItemsRange();
    for (int i = 0; i < getContentItemsCount(); i++) {
      View child = getContentItemAt(i);
      if (child == null) continue;
      float visiblePart = ScrollViewUtils.getVisiblePart(child.getTop(), child.getBottom(), visibleRectTop, visibleRectBottom);
      if (visiblePart > 0.0f) {
        if(visibleItemsRange.minIdx==-1){
          visibleItemsRange.minIdx = i;
          visibleItemsRange.minIdxVisiblePart = visiblePart;
        }
        visibleItemsRange.maxIdx = i;
        visibleItemsRange.maxIdxVisiblePart = visiblePart;

      } else {
        // Items are assumed laid out top to bottom, so the first invisible item after a visible
        // run ends the search.
        if(visibleItemsRange.minIdx!=-1){
          // the min-max range was already found but this child was invisible.
          // it means there is no more visible children and we can break.
          break;
        }
      }
    }

    // Nothing visible, or the item count changed during the loop, means no event is sent.
    if (visibleItemsRange.minIdx < 0 || visibleItemsRange.minIdx >= getContentItemsCount() || visibleItemsRange.maxIdx < 0 || visibleItemsRange.maxIdx >= getContentItemsCount())
      return;

    View fromChild = getContentItemAt(visibleItemsRange.minIdx);
    View toChild = getContentItemAt(visibleItemsRange.maxIdx);
    if (fromChild == null || toChild == null) return;

    visibleItemsRange.fromReactTag = fromChild.getId();
    visibleItemsRange.toReactTag = toChild.getId();

    // Skip the event when the range and tags match and both edge fractions moved by at most 0.1.
    if (mPreviousVisibleItemsRange != null && mPreviousVisibleItemsRange.minIdx == visibleItemsRange.minIdx &&
            !(Math.abs(mPreviousVisibleItemsRange.minIdxVisiblePart - visibleItemsRange.minIdxVisiblePart) > 0.1) &&
            mPreviousVisibleItemsRange.maxIdx == visibleItemsRange.maxIdx &&
            !(Math.abs(mPreviousVisibleItemsRange.maxIdxVisiblePart - visibleItemsRange.maxIdxVisiblePart) > 0.1) &&
            mPreviousVisibleItemsRange.fromReactTag == visibleItemsRange.fromReactTag &&
            mPreviousVisibleItemsRange.toReactTag == visibleItemsRange.toReactTag) {
      // nothing changed
      return;
    }

    WritableMap event = Arguments.createMap();
    event.putInt("fromIndex", visibleItemsRange.minIdx);
    event.putDouble("fromIndexVisiblePart", visibleItemsRange.minIdxVisiblePart);
    event.putInt("toIndex", visibleItemsRange.maxIdx);
    event.putDouble("toIndexVisiblePart", visibleItemsRange.maxIdxVisiblePart);
    event.putInt("fromReactTag", fromChild.getId());
    event.putInt("toReactTag", toChild.getId());

    ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "onVisibleItemsRangeChange", event);

    // store the event for next pass
    mPreviousVisibleItemsRange = visibleItemsRange;
  }

  /**
   * convenience method to emit "onItemsLayouts" event
   */
  public void emitItemsLayouts() {
    if (mContentViewGroup == null) return;

    WritableArray itemsInfos = Arguments.createArray();

    for (int i = 0; i < getContentItemsCount(); i++) {
      View child = getContentItemAt(i);
      if (child == null) continue;

      WritableMap itemInfo = Arguments.createMap();
      // Layouts are converted from pixels to density-independent units for JS.
      itemInfo.putDouble("x", PixelUtil.toDIPFromPixel(child.getLeft()));
      itemInfo.putDouble("y", PixelUtil.toDIPFromPixel(child.getTop()));
      itemInfo.putDouble("width", PixelUtil.toDIPFromPixel(child.getWidth()));
      itemInfo.putDouble("height", PixelUtil.toDIPFromPixel(child.getHeight()));
      itemInfo.putInt("reactTag", child.getId());
      itemsInfos.pushMap(itemInfo);
    }

    WritableMap event = Arguments.createMap();
    event.putArray("items", itemsInfos);

    ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
            .receiveEvent(getId(), "onItemsLayouts", event);
  }

  public int getContentItemsCount() {
    if(mContentViewGroup != null){
      // With clipped subviews enabled, detached children are still counted so indexes stay stable
      // for JS.
      return mContentViewGroup.getRemoveClippedSubviews() ? (int) callContentViewGroup("getAllChildrenCount", null) : mContentViewGroup.getChildCount();
    }
    return 0;
  }

  public View getContentItemAt(int index) {
    if(mContentViewGroup != null){
      return mContentViewGroup.getRemoveClippedSubviews() ? (View) callContentViewGroup("getChildAtWithSubviewClippingEnabled", int.class, index) : mContentViewGroup.getChildAt(index);
    }
    return null;
  }

  public int getContentItemIndexOf(View child) {
    if(mContentViewGroup != null){
      return mContentViewGroup.getRemoveClippedSubviews() ? (int) callContentViewGroup("indexOfChildInAllChildren", View.class, child) : mContentViewGroup.indexOfChild(child);
    }
    return -1;
  }

  /**
   * ReactViewGroup keeps its members over all children, clipped ones included, to itself, so they
   * are reached by reflection.
   */
  private Object callContentViewGroup(String name, @Nullable Class<?> parameterType, Object... args) {
    try {
      Method method = parameterType == null
              ? ReactViewGroup.class.getDeclaredMethod(name)
              : ReactViewGroup.class.getDeclaredMethod(name, parameterType);
      method.setAccessible(true);
      return method.invoke(mContentViewGroup, args);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Prevents the system from scrolling to a child automatically.
   */
  @Override
  public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
    // Always refusing keeps focus changes from scrolling the view and disturbing the anchored
    // position.
    return false;
  }

  /**
   * React Native's requestChildFocus scrolls a focused child on screen by this delta, so it is 0 as
   * well.
   */
  @Override
  protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
    return 0;
  }
}
