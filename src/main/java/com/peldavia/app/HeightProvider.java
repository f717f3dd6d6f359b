package com.peldavia.app;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard's height: an invisible, full-height popup resizes with the keyboard,
 * and the keyboard's height is how far its visible frame's bottom lies above the lowest bottom seen.
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

  public interface HeightListener {
    void onHeightChanged(int height);
  }

  private final Activity mActivity;
  private final View mRootView;
  private HeightListener mListener;
  private int mMaxBottom;
  private int mLastHeight;

  public HeightProvider(Activity activity) {
    super(activity);
    mActivity = activity;
    mRootView = new View(activity);
    setContentView(mRootView);
    mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    setBackgroundDrawable(new ColorDrawable(0));
    // At zero width the popup covers nothing, while its full height still follows the keyboard's
    // resize.
    setWidth(0);
    setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    // Together with INPUT_METHOD_NEEDED, the popup's window shrinks above the keyboard, which
    // moves the visible frame's bottom up.
    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
  }

  public HeightProvider init() {
    // The popup needs the activity's window token, which exists once the decor view is attached.
    View decorView = mActivity.getWindow().getDecorView();
    decorView.post(() -> {
      // The post may run after a second init or once the activity is finishing; both cases are
      // skipped.
      if (!isShowing() && !mActivity.isFinishing()) {
        showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
      }
    });
    return this;
  }

  public HeightProvider setHeightListener(HeightListener listener) {
    mListener = listener;
    return this;
  }

  @Override
  public void onGlobalLayout() {
    Rect rect = new Rect();
    mRootView.getWindowVisibleDisplayFrame(rect);
    // The lowest bottom seen stands for no keyboard, so a first reading taken with the keyboard
    // already up counts as height 0.
    mMaxBottom = Math.max(mMaxBottom, rect.bottom);
    int height = mMaxBottom - rect.bottom;
    // Only changes reach the listener; repeated layouts at the same height send nothing.
    if (height != mLastHeight) {
      mLastHeight = height;
      if (mListener != null) {
        mListener.onHeightChanged(height);
      }
    }
  }
}
