/*
 * Draws a shaft between opposite corners of the bounds with a two-armed head at one end, using the
 * stroke width and colour its subclass passes in.
 */
package com.evletix.dialer.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * A call-direction arrow across the bounds: pointing in to the bottom-left corner, or out to the
 * top-right corner, in the colour of its call type.
 */
abstract class CallDrawable extends BaseDrawable {
    private final boolean mOutgoing;

    CallDrawable(int strokeWidth, int color, boolean outgoing) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(color);
        mOutgoing = outgoing;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Insetting by half the stroke keeps the stroke inside the bounds.
        float inset = mPaint.getStrokeWidth() / 2;
        float left = b.left + inset, top = b.top + inset, right = b.right - inset, bottom = b.bottom - inset;
        float headX = mOutgoing ? right : left, headY = mOutgoing ? top : bottom;
        // Each head arm is half the inset width. With bounds 0 to 20 and stroke 2, left is 1,
        // right is 19 and size is 9, so an outgoing arrow runs from (1,19) to (19,1) with arms
        // ending at (10,1) and (19,10).
        float size = (right - left) / 2;
        Path path = new Path();
        path.moveTo(mOutgoing ? left : right, mOutgoing ? bottom : top);
        path.lineTo(headX, headY);
        path.moveTo(headX + (mOutgoing ? -size : size), headY);
        path.lineTo(headX, headY);
        path.lineTo(headX, headY + (mOutgoing ? size : -size));
        canvas.drawPath(path, mPaint);
    }
}
