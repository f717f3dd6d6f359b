/*
 * Draws a quote block inside laid-out text. One span object plays two roles for Android's text
 * layout: it gives and paints each line's leading margin, and it paints each line's background.
 * Both paint methods borrow the layout's Paint, change it, draw, and then restore what they
 * changed, so the text drawn after them keeps its own colour and style. One RectF is reused for
 * every line's background.
 */
package com.belvatix.lib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

/**
 * Quote paragraphs: the lines are indented by stripe width plus gap, a stripe is drawn at their
 * leading edge and a rounded background behind them. Sizes are in pixels.
 */
public class ChatQuoteSpan implements LeadingMarginSpan, LineBackgroundSpan {
    private final int stripeColor;
    private final int stripeWidth;
    private final int gap;
    private final int backgroundColor;
    private final float cornerRadius;
    private final RectF backgroundRect = new RectF();

    public ChatQuoteSpan(int stripeColor, int stripeWidth, int gap, int backgroundColor, float cornerRadius) {
        this.stripeColor = stripeColor;
        this.stripeWidth = stripeWidth;
        this.gap = gap;
        this.backgroundColor = backgroundColor;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The margin is the same on first and later lines, so wrapped lines line up under the
        // first one.
        return stripeWidth + gap;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        Paint.Style style = paint.getStyle();
        int color = paint.getColor();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(stripeColor);
        // dir is -1 for right-to-left paragraphs, whose leading edge is on the right.
        int stripeEnd = x + dir * stripeWidth;
        // Min and max make a proper left-to-right rectangle in both directions: with x = 300, dir
        // = -1 and stripeWidth 4, stripeEnd is 296 and the stripe covers 296 to 300.
        canvas.drawRect(Math.min(x, stripeEnd), top, Math.max(x, stripeEnd), bottom, paint);
        paint.setStyle(style);
        paint.setColor(color);
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        int color = paint.getColor();
        paint.setColor(backgroundColor);
        backgroundRect.set(left, top, right, bottom);
        // Each line gets its own rounded rectangle from left to right, so a quote of several lines
        // is drawn as several rounded boxes that touch at the joins.
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);
        paint.setColor(color);
    }
}
