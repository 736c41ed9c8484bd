/*
 * Gives subclasses one anti-aliased Paint that receives the alpha and colour filter set on the
 * drawable, so a subclass only needs to set its colours and draw.
 */
package com.evletix.dialer.drawables;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable painted with one Paint, which takes its alpha and colour filter.
 */
abstract class BaseDrawable extends Drawable {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported translucent because alpha and anti-aliased edges can leave pixels partly
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
