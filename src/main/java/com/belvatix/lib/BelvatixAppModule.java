/*
 * Reports a native scroll view's current scroll offset to JavaScript. getScrollViewContentOffset
 * gets the UIManagerModule, moves to the UI queue thread, resolves the React tag to a view, reads
 * its scroll position and passes an {x, y} map in density-independent pixels to the JS callback.
 */
package com.belvatix.lib;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerModule;

/**
 * React Native module exposed to JavaScript as "BelvatixApp"; it reads native scroll positions that
 * are not otherwise available from JS.
 */
public class BelvatixAppModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public BelvatixAppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getScrollViewContentOffset(final int reactTag, final Callback callback) {
        ReactContext context = getReactApplicationContext();
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);

        // Views are read on the UI thread, so the lookup, the reads and the callback all run
        // inside this block.
        context.runOnUiQueueThread(() -> {
            View view = uiManager.resolveView(reactTag);
            int scrollX = 0;
            int scrollY = 0;

            // A view that is neither a ScrollView nor a HorizontalScrollView, or a null result,
            // falls through and reports 0 for both axes.
            if (view instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) view;
                scrollX = scrollView.getScrollX();
                scrollY = scrollView.getScrollY();
            } else if (view instanceof HorizontalScrollView) {
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view;
                scrollX = horizontalScrollView.getScrollX();
                scrollY = horizontalScrollView.getScrollY();
            }

            WritableMap result = new WritableNativeMap();
            // Offsets are converted from pixels to dp for JS; at density 3.0 a scrollY of 300 px
            // becomes 100.0.
            result.putDouble("x", PixelUtil.toDIPFromPixel(scrollX));
            result.putDouble("y", PixelUtil.toDIPFromPixel(scrollY));
            callback.invoke(result);
        });
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "BelvatixApp";
    }
}
