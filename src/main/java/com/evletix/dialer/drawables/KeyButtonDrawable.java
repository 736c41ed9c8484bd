/*
 * Paints a key background as a filled rectangle with thin top and bottom edge lines, all in
 * colours fixed at construction.
 */
package com.evletix.dialer.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A keypad key's background: the fill colour, with a one-dp line of the first edge colour along
 * the top and of the second along the bottom.
 */
public class KeyButtonDrawable extends BaseDrawable {
    private final int mTopColor, mBottomColor, mFillColor;

    public KeyButtonDrawable(int topColor, int bottomColor, int fillColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
        mFillColor = fillColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Edge thickness is in whole pixels from the system density and never below 1: density 1.5
        // gives 1, density 3.0 gives 3.
        int edge = Math.max(1, (int) Resources.getSystem().getDisplayMetrics().density);
        mPaint.setColor(mFillColor);
        // The fill is drawn first so the edge lines sit on top of it.
        canvas.drawRect(b, mPaint);
        mPaint.setColor(mTopColor);
        canvas.drawRect(b.left, b.top, b.right, b.top + edge, mPaint);
        mPaint.setColor(mBottomColor);
        canvas.drawRect(b.left, b.bottom - edge, b.right, b.bottom, mPaint);
    }
}
