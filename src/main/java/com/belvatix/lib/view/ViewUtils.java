/*
 * Builds a one-layer LayerDrawable holding a rounded rectangle filled with the background color,
 * whose paint casts a blurred, offset shadow, with padding and insets that leave room for that
 * shadow.
 */
package com.belvatix.lib.view;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;

public class ViewUtils {
    /**
     * radius is the corner radius for all four corners.
     */
    static public Drawable generateBackgroundWithShadow(View v, int backgroundColor, float radius, int shadowColor,
                                                               float elevation, int gravity) {
        // Elevation is truncated to whole pixels for padding, offset and insets, while the blur
        // radius uses elevation/3 unrounded.
        int z = (int) elevation;
        float[] rad = { radius,radius,radius,radius,radius,radius,radius,radius};

        Rect padding=new Rect();
        padding.left=z;
        padding.right=z;

        int offset;
        // CENTER gives no offset and equal padding; TOP shifts the shadow up and doubles top
        // padding; anything else, BOTTOM included, shifts it down and doubles bottom padding. For
        // elevation 9: z=9, offset 3, padding left 9, top 9, right 9, bottom 18.
        switch (gravity) {
            case Gravity.CENTER:
                offset=0;
                padding.top=z;
                padding.bottom=z;
                break;
            case Gravity.TOP:
                offset=-1*z/3;
                padding.top=z*2;
                padding.bottom=z;
                break;
            default:
                offset=z/3;
                padding.top=z;
                padding.bottom=z*2;
                break;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setPadding(padding);

        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setColor(backgroundColor);
        shapeDrawable.getPaint().setShadowLayer(elevation/3f, 0, offset, shadowColor);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.getPaint());
        shapeDrawable.setShape(new RoundRectShape(rad, null, null));

        LayerDrawable drawable = new LayerDrawable(new Drawable[] { shapeDrawable });
        // Insets are z at the sides and 2*z at top and bottom for every gravity, e.g. 9, 18, 9, 18
        // for elevation 9.
        drawable.setLayerInset(0,z,2*z,z,2*z);

        return drawable;
    }
}
