/*
 * Measures every child to one exact cell size taken from the given width and height, then places
 * child i at column i % 3 and row i / 3, counting from the top left. The row count comes from the
 * number of children, so adding or removing a child changes every cell's height. Children never
 * choose their own size.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out row by row in three equal columns, with rows of equal height, so that
 * together they fill exactly the size the layout is given.
 */
public class GridFillLayout extends ViewGroup {
    private static final int COLUMNS = 3;

    public GridFillLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridFillLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int getRows() {
        // Ceiling division with at least one row: 7 children give (7 + 2) / 3 = 3 rows, and 0
        // children give 1.
        return Math.max(1, (getChildCount() + COLUMNS - 1) / COLUMNS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken as given whatever the spec mode, so an unspecified spec passes its raw
        // size, which may be 0.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Integer division drops the remainder: a width of 100 gives 33-pixel cells and leaves a
        // 1-pixel strip on the right.
        int cellWidth = MeasureSpec.makeMeasureSpec(width / COLUMNS, MeasureSpec.EXACTLY);
        int cellHeight = MeasureSpec.makeMeasureSpec(height / getRows(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellWidth, cellHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = (r - l) / COLUMNS;
        // The same division as in onMeasure, so the cells match the measured sizes when the bounds
        // equal the measured size.
        int cellHeight = (b - t) / getRows();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // For example, child 4 lands in column 1, row 1.
            int left = (i % COLUMNS) * cellWidth;
            int top = (i / COLUMNS) * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
