/*
 * Turns on static transformations, so the gallery asks for a matrix for each child on every draw.
 * It also installs its own item-selected listener that forwards the position to an
 * OnItemChangedListener.
 */
package com.evletix.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * A gallery whose centred item is drawn full size and the others smaller, and which reports the
 * item that comes to the centre.
 */
public class AnimatedSizingGallery extends Gallery {
    private OnItemChangedListener mListener;

    public interface OnItemChangedListener {
        void itemChanged(int position);
    }

    public AnimatedSizingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
        // Set through super; a later call to setOnItemSelectedListener with another listener would
        // replace this one and stop itemChanged calls.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.itemChanged(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, android.view.animation.Transformation t) {
        float center = getWidth() / 2f;
        float distance = Math.abs(child.getLeft() + child.getWidth() / 2f - center);
        // The scale falls linearly from 1 at the centre to 0.7 at half the width away and stays
        // there beyond. On a 400-pixel gallery, a child centred 100 pixels off gets 1 - 0.3 * 0.5
        // = 0.85. Math.max(1, center) avoids dividing by zero before layout.
        float scale = 1f - 0.3f * Math.min(1f, distance / Math.max(1f, center));
        // Clearing first drops anything set on the Transformation from a previous child.
        t.clear();
        t.setTransformationType(android.view.animation.Transformation.TYPE_MATRIX);
        // Scaling about the child's own centre keeps it in place while it shrinks.
        t.getMatrix().setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
        // Returning true tells the gallery to apply t when drawing the child.
        return true;
    }
}
