/*
 * Computes where a keypad button's digit, letters and optional alternative letters should be
 * drawn. It inflates the button layout picked by a setting, forces it to the requested width and
 * height, and reads positions and text metrics into public fields. getCoords caches one result per
 * "widthxheight" key and rebuilds it when the system font scale changes, and resetCaches clears
 * them all. Measure runs before layout, and coordinates are read afterwards through getX and getY,
 * which sum offsets up the inflated tree to the button's top-left corner.
 */
package com.evletix.dialer.view.coordinates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.utilities.SettingsManager;

import java.util.HashMap;

public class KeypadButtonCoordinates {
    private static HashMap<String, KeypadButtonCoordinates> mCache = new HashMap<String, KeypadButtonCoordinates>();
    private static final String LOG_TAG = "KeypadButtonCoordinates";
    public int alternativeLettersBottom;
    public int alternativeLettersDescent;
    public int alternativeLettersFontSize;
    public int alternativeLettersLeft;
    /**
     * Set to true only when the inflated layout contains an alternative letters view; otherwise
     * the alternative fields stay 0.
     */
    public boolean drawAlternativeLetters = false;
    private float fontScale = 0.0f;
    public int lettersBottom;
    public int lettersDescent;
    public int lettersFontSize;
    public int lettersLeft;
    public int numberBottom;
    public int numberDescent;
    public int numberFontSize;
    public int numberRight;

    /**
     * The layout choice from useOldKeypadButtonLayout is not in the cache key, so a cached result
     * stays in use after that setting changes until this runs.
     */
    public static void resetCaches() {
        mCache.clear();
    }

    public static KeypadButtonCoordinates getCoords(Context context, int width, int height) {
        KeypadButtonCoordinates coords = mCache.get(String.format("%dx%d", width, height));
        float fontScale = context.getResources().getConfiguration().fontScale;
        // A new object is cached before it is filled, and the caller gets that same stored
        // instance.
        if (coords == null || coords.fontScale != fontScale) {
            coords = new KeypadButtonCoordinates();
            coords.fontScale = fontScale;
            mCache.put(String.format("%dx%d", width, height), coords);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(getLayoutId(context), null);
            // EXACTLY specs make the inflated button exactly width by height before
            // layout.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, width, height);
            TextView numberView = (TextView) view.findViewById(R.id.number_view);
            // Bottom edge of the digit view plus the keypad_button_top dimension, truncated: a
            // view at y 20 with height 40 and a 6.5 px dimension gives 66.
            coords.numberBottom = (int) (((float) (getY(numberView) + getHeight(numberView, false))) + context.getResources().getDimension(R.dimen.keypad_button_top));
            coords.numberRight = getX(numberView) + getWidth(numberView, false);
            coords.numberFontSize = (int) numberView.getTextSize();
            coords.numberDescent = Math.round(numberView.getPaint().descent());
            TextView lettersView = (TextView) view.findViewById(R.id.letters_view);
            // Subtracting the negative ascent moves down from the view's top by the ascent height:
            // top 40 and ascent -12 give 52.
            coords.lettersBottom = getY(lettersView) - Math.round(lettersView.getPaint().ascent());
            coords.lettersLeft = getX(lettersView);
            coords.lettersFontSize = (int) lettersView.getTextSize();
            coords.lettersDescent = Math.round(lettersView.getPaint().descent());
            TextView alternativeLetters = (TextView) view.findViewById(R.id.alternative_letters_view);
            // findViewById returns null when the chosen layout has no such view, so this branch
            // depends on which layout getLayoutId picked.
            if (alternativeLetters != null) {
                coords.drawAlternativeLetters = true;
                coords.alternativeLettersBottom = getY(alternativeLetters) + getHeight(alternativeLetters, false);
                coords.alternativeLettersLeft = getX(alternativeLetters);
                coords.alternativeLettersFontSize = (int) alternativeLetters.getTextSize();
                coords.alternativeLettersDescent = Math.round(alternativeLetters.getPaint().descent());
            }
        }
        return coords;
    }

    private static int getLayoutId(Context ctx) {
        return SettingsManager.getBoolean(ctx, "useOldKeypadButtonLayout") ? R.layout.old_keypad_btn_layout : R.layout.keypad_btn_layout;
    }

    /**
     * Multiplies each value by density and truncates: 7 at density 2.75 is 19.25 and becomes 19.
     * The output has the same length as the input.
     */
    public static int[] getDensityDependentArray(int[] array, float density) {
        int[] newArray = new int[array.length];
        int i = 0;
        while (i < array.length) {
            newArray[i] = (int) (((float) array[i]) * density);
            i++;
        }
        return newArray;
    }

    /**
     * The offsets of each view up to the parentless root are summed, giving a left edge relative
     * to the button's origin.
     */
    private static int getX(View v) {
        int x = 0;
        View tempView = v;
        while (tempView != null) {
            x += (int) tempView.getX();
            ViewParent parent = tempView.getParent();
            if (parent != null) {
                tempView = (View) parent;
            } else {
                tempView = null;
            }
        }
        return x;
    }

    /**
     * Same upward walk as getX, summing vertical offsets so the result is measured from the
     * button's top edge.
     */
    private static int getY(View v) {
        int y = 0;
        View tempView = v;
        while (tempView != null) {
            y += (int) tempView.getY();
            ViewParent parent = tempView.getParent();
            if (parent != null) {
                tempView = (View) parent;
            } else {
                tempView = null;
            }
        }
        return y;
    }

    /**
     * include_margin adds the left and right margins, but every call in this file passes false.
     * The cast fails with ClassCastException if the params are not MarginLayoutParams.
     */
    public static int getWidth(View v, boolean include_margin) {
        ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int i = v.getWidth();
        return (include_margin ? margin_params.leftMargin + margin_params.rightMargin : 0) + i;
    }

    public static int getHeight(View v, boolean include_margin) {
        ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int i = v.getHeight();
        return (include_margin ? margin_params.topMargin + margin_params.bottomMargin : 0) + i;
    }
}
