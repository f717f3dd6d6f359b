/*
 * Keeps a per-view record of elevation, background color, shadow color and border radius as React
 * sets these props, and rebuilds a rounded shadow background from that record after each change.
 * Native elevation is always passed to the base manager as 0. The shadow instead comes from a
 * drawable made by ViewUtils.generateBackgroundWithShadow and is installed through a reflective
 * call on ReactViewGroup, and only once elevation is above 0.
 */
package com.belvatix.lib.view;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.facebook.react.views.view.ReactViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Обертка ReactViewManager с тенью
 */
public class ReactViewManager extends com.facebook.react.views.view.ReactViewManager {
    /**
     * Last values seen for one view. Fields start at 0, so a shadow built before the background
     * color arrives uses color 0, which is fully transparent.
     */
    private static  final class ViewShadowInfo {
        private int backgroundColor;
        private float borderRadius;
        private int shadowColor;
        private float[] borderRadiuses = new float[8];
        private float elevation = 0;
        private WeakReference<ReactViewGroup> mView;
        private ViewShadowInfo(ReactViewGroup view) {
            this.mView = new WeakReference<>(view);
        }
    }

    /**
     * Weak keys let entries go once React drops a view; an info holds its view weakly too, so it
     * does not keep its own key.
     */
    public WeakHashMap<ReactViewGroup, ViewShadowInfo> mViewShadowInfos = new WeakHashMap<>();

    /**
     * Reuses the record for this view or creates and stores one, so every setter writes into a
     * single shared record per view.
     */
    private ViewShadowInfo getOrCreateViewShadowInfo(ReactViewGroup v) {
        ViewShadowInfo viewShadowInfo = mViewShadowInfos.get(v);
        if (viewShadowInfo==null) {
            viewShadowInfo = new ViewShadowInfo(v);
            mViewShadowInfos.put(v, viewShadowInfo);
        }
        return viewShadowInfo;
    }

    @Override
    public void setElevation(ReactViewGroup view, float elevation) {
        // The base manager gets elevation 0 so the platform's own elevation shadow is not drawn in
        // addition to the drawable one.
        super.setElevation(view, 0);
        ViewShadowInfo viewShadowInfo = getOrCreateViewShadowInfo(view);
        viewShadowInfo.elevation=elevation;
        setupShadow(view);
    }


    @Override
    public void setBorderRadius(ReactViewGroup view, int position, float borderRadius) {
        super.setBorderRadius(view, position, borderRadius);
        // Position 0 is the all-corners radius and is the only radius used to build the shadow;
        // positions from 1 on are stored at index position-1 of the 8-slot array.
        if (position==0) {
            getOrCreateViewShadowInfo(view).borderRadius = borderRadius;
        } else {
            getOrCreateViewShadowInfo(view).borderRadiuses[position-1] = borderRadius;
        }
        setupShadow(view);
    }

    @Override
    public void setShadowColor(ReactViewGroup view, int shadowColor) {
        super.setShadowColor(view, shadowColor);
        ViewShadowInfo viewShadowInfo = getOrCreateViewShadowInfo(view);
        viewShadowInfo.shadowColor=shadowColor;
        setupShadow(view);
    }

    @Override
    public void setBackgroundColor(ReactViewGroup view, int backgroundColor) {
        super.setBackgroundColor(view, backgroundColor);
        ViewShadowInfo viewShadowInfo = getOrCreateViewShadowInfo(view);
        viewShadowInfo.backgroundColor=backgroundColor;
        setupShadow(view);
    }

    public void setupShadow(ReactViewGroup view) {
        ViewShadowInfo viewShadowInfo = mViewShadowInfos.get(view);
        if (viewShadowInfo!=null) {
            // With elevation 0 or below nothing is replaced, so the view keeps whatever background
            // it already has.
            if (viewShadowInfo.elevation>0) {
                Drawable dr =  ViewUtils.generateBackgroundWithShadow(view, viewShadowInfo.backgroundColor,
                        viewShadowInfo.borderRadius, viewShadowInfo.shadowColor, viewShadowInfo.elevation, Gravity.BOTTOM);
                updateViewBackground(view, dr);
            }

        }
    }

    public void updateViewBackground(ReactViewGroup v, Drawable dr) {
        try {
            // The method is looked up by name on each call; if the lookup or call fails, the stack
            // trace is printed and the background stays unchanged.
            Method m = ReactViewGroup.class.getDeclaredMethod("updateBackgroundDrawable", Drawable.class);
            m.setAccessible(true);
            m.invoke(v, dr);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
