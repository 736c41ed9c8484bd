/*
 * Paints the number button background as a rectangle shaded from one colour to another down its
 * height.
 */
package com.evletix.dialer.drawables;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * The number button's background: a vertical gradient from the first colour at the top to the
 * second at the bottom; the same colour twice gives a flat fill.
 */
public class NumberButtonDrawable extends BaseDrawable {
    private final int mTopColor, mBottomColor;

    public NumberButtonDrawable(int topColor, int bottomColor) {
        mTopColor = topColor;
        mBottomColor = bottomColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The shader is rebuilt on every draw from the current top and bottom, so it follows
        // changes to the bounds; equal x values make the gradient vertical only.
        mPaint.setShader(new LinearGradient(0, b.top, 0, b.bottom, mTopColor, mBottomColor, Shader.TileMode.CLAMP));
        canvas.drawRect(b, mPaint);
    }
}
