/*
 * Measures where each part of a dialer list row falls by inflating the row layout off screen,
 * forcing it to a given width and to the row height chosen in settings, and copying each child's
 * position, size and text metrics into public int fields. getCoords is the entry point: it derives
 * the height with getHeight(Context) and looks up a static cache keyed by "widthxheight". Only on
 * a miss or a changed system font scale does it run measure and then layout before reading any
 * view geometry. The getX and getY helpers sum offsets up the inflated tree, so positions are
 * relative to the row's top-left corner, and resetCaches drops every cached result.
 */
package com.evletix.dialer.view.coordinates;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.utilities.Log;
import com.evletix.dialer.utilities.SettingsManager;

import java.util.HashMap;

public class DialerItemCoordinates {
    /**
     * Shared by all calls. A key looks like "480x96" for width 480 and height 96, and each entry
     * stays until resetCaches clears it.
     */
    private static HashMap<String, DialerItemCoordinates> mCache = new HashMap<String, DialerItemCoordinates>();
    private static final String LOG_TAG = "DialerItemCoordinates";
    public int callIconHeight;
    public int callIconWidth;
    public int callIconX;
    public int callIconY;
    public int callTimeAscent;
    public int callTimeDescent;
    public int callTimeFontSize;
    /**
     * Font scale these fields were measured at; getCoords rebuilds the entry when the current
     * configuration's scale differs.
     */
    public float fontScale = 0.0f;
    public int callTimeHeight;
    public int callTimeWidth;
    public int callTimeX;
    public int callTimeY;
    /**
     * Dialer item margin dimension in pixels, kept as the unrounded float that
     * Resources.getDimension returns.
     */
    public float margin;
    public int nameAscent;
    public int nameDescent;
    public int nameFontSize;
    public int nameHeight;
    public int nameWidth;
    public int nameX;
    public int nameY;
    public int photoHeight;
    public int photoWidth;
    public int photoX;
    public int photoY;

    /**
     * Needed when inputs outside the key change, such as the hideContactPhotos setting, because
     * getCoords reuses any entry whose size and font scale still match.
     */
    public static void resetCaches() {
        mCache.clear();
    }

    public static DialerItemCoordinates getCoords(Context context, int width) {
        int height = getHeight(context);
        Log.i(LOG_TAG, String.format("height: %d", height));
        DialerItemCoordinates coords = mCache.get(String.format("%dx%d", width, height));
        float fontScale = context.getResources().getConfiguration().fontScale;
        // A missing entry, or one measured under another font scale, is replaced. The new object
        // goes into the cache before its fields are filled, and the caller receives that same
        // instance.
        if (coords == null || coords.fontScale != fontScale) {
            coords = new DialerItemCoordinates();
            coords.fontScale = fontScale;
            coords.margin = context.getResources().getDimension(R.dimen.dialer_item_margin);
            mCache.put(String.format("%dx%d", width, height), coords);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the root is the top of the tree that getX and getY walk.
            View view = inflater.inflate(getLayoutId(context), null);
            // EXACTLY specs force the row to exactly width by height.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            View photoView = view.findViewById(R.id.contact_photo_view);
            if (SettingsManager.getBoolean(context, "hideContactPhotos")) {
                // A gone photo takes no space in the measured row.
                photoView.setVisibility(View.GONE);
            } else {
                // Makes the photo a square whose side is the row height, e.g. 96 by 96 in a 480x96
                // row.
                ViewGroup.LayoutParams params = photoView.getLayoutParams();
                params.width = height;
                params.height = height;
                photoView.setLayoutParams(params);
            }
            // Measure must run before layout, and layout before any coordinate is read; until then
            // the views report zero width, height and position.
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, width, height);
            TextView nameView = (TextView) view.findViewById(R.id.contact_name_view);
            View callIconView = view.findViewById(R.id.call_icon_view);
            TextView callTimeView = (TextView) view.findViewById(R.id.call_time_view);
            coords.photoX = getX(photoView);
            coords.photoY = getY(photoView);
            coords.photoWidth = getWidth(photoView, false);
            coords.photoHeight = getHeight(photoView, false);
            coords.nameX = getX(nameView);
            coords.nameY = getY(nameView);
            coords.nameWidth = getWidth(nameView, false);
            coords.nameHeight = getHeight(nameView, false);
            coords.nameFontSize = (int) nameView.getTextSize();
            // Paint ascent is negative and descent positive, both relative to the baseline. Each
            // is rounded to the nearest int, so -11.6 becomes -12.
            coords.nameAscent = Math.round(nameView.getPaint().ascent());
            coords.nameDescent = Math.round(nameView.getPaint().descent());
            coords.callIconX = getX(callIconView);
            coords.callIconY = getY(callIconView);
            coords.callIconWidth = getWidth(callIconView, false);
            coords.callIconHeight = getHeight(callIconView, false);
            coords.callTimeX = getX(callTimeView);
            coords.callTimeY = getY(callTimeView);
            coords.callTimeWidth = getWidth(callTimeView, false);
            coords.callTimeHeight = getHeight(callTimeView, false);
            coords.callTimeFontSize = (int) callTimeView.getTextSize();
            coords.callTimeAscent = Math.round(callTimeView.getPaint().ascent());
            coords.callTimeDescent = Math.round(callTimeView.getPaint().descent());
        }
        return coords;
    }

    private static int getLayoutId(Context context) {
        return R.layout.dialer_item;
    }

    /**
     * Scales each entry by density and truncates toward zero: {10, 3} at density 1.5 gives {15,
     * 4}. An empty array yields an empty array, and the input is left unchanged.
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
     * Starts from the default row height dimension and overrides it only when the
     * contactItemHeight setting is 2 (medium) or 3 (large); any other value keeps the default.
     */
    public static int getHeight(Context context) {
        Resources r = context.getResources();
        int height = r.getDimensionPixelSize(R.dimen.contact_item_height);
        switch (SettingsManager.getInt(context, "contactItemHeight")) {
            case 2:
                height = r.getDimensionPixelSize(R.dimen.contact_item_height_medium);
                break;
            case 3:
                height = r.getDimensionPixelSize(R.dimen.contact_item_height_large);
                break;
        }
        Log.i(LOG_TAG, String.format("getheight, %d", height));
        return height;
    }

    /**
     * Adds getX of the view and of every ancestor, stopping after the root, whose parent is null.
     * The result is the view's left edge in the root's coordinates, with each float offset
     * truncated separately.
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
     * Requires MarginLayoutParams, or the cast throws ClassCastException. With include_margin
     * true, a 100 px view with 8 and 4 px side margins returns 112; with false it returns 100,
     * which is what every call here passes.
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
