/*
 * Measures the parts of the old_dialer_item row, which has a phone number, phone icon and call
 * date besides the photo, name, call icon and call time, by inflating it off screen at the given
 * width and the row height chosen in settings. getCoords takes the height from getHeight(Context)
 * and looks up a static cache keyed by "widthxheight". On a miss or a changed font scale it sizes
 * the photo, measures, lays out and copies each child's position, size and text metrics into
 * public fields, plus a few derived right edges. getX and getY give positions relative to the
 * row's top-left corner, and resetCaches empties the cache.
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
import com.evletix.dialer.utilities.SettingsManager;

import java.util.HashMap;

public class OldDialerItemCoordinates {
    /**
     * One entry per row size, keyed like "720x120"; keys omit font scale and settings such as
     * hideContactPhotos.
     */
    private static HashMap<String, OldDialerItemCoordinates> mCache = new HashMap<String, OldDialerItemCoordinates>();
    public int callDateAscent;
    public int callDateDescent;
    public int callDateFontSize;
    public int callDateHeight;
    public int callDateRight;
    public int callDateWidth;
    public int callDateX;
    public int callDateY;
    public int callIconHeight;
    public int callIconWidth;
    public int callIconX;
    public int callIconY;
    public int callTimeAscent;
    public int callTimeFontSize;
    public int callTimeRight;
    public int callTimeWidth;
    public int callTimeX;
    public int callTimeY;
    /**
     * Scale the entry was built at; a mismatch with the current configuration makes getCoords
     * rebuild and replace the entry.
     */
    private float fontScale = 0.0f;
    public int nameAscent;
    public int nameFontSize;
    public int nameHeight;
    public int nameWidth;
    public int nameWidthNoCall;
    public int nameX;
    public int nameY;
    public int phoneAscent;
    public int phoneDescent;
    public int phoneFontSize;
    public int phoneHeight;
    public int phoneIconHeight;
    public int phoneIconWidth;
    public int phoneIconX;
    public int phoneIconY;
    public int phoneWidth;
    public int phoneX;
    public int phoneY;
    public int photoHeight;
    public int photoWidth;
    public int photoX;
    public int photoY;

    /**
     * Needed after changes that the key does not capture, such as hideContactPhotos, because
     * getCoords otherwise returns the stored entry.
     */
    public static void resetCaches() {
        mCache.clear();
    }

    public static OldDialerItemCoordinates getCoords(Context context, int width) {
        int height = getHeight(context);
        OldDialerItemCoordinates coords = mCache.get(String.format("%dx%d", width, height));
        float fontScale = context.getResources().getConfiguration().fontScale;
        // On a rebuild the new object is cached first and filled afterwards; the caller receives
        // the same instance that is stored.
        if (coords == null || coords.fontScale != fontScale) {
            coords = new OldDialerItemCoordinates();
            coords.fontScale = fontScale;
            mCache.put(String.format("%dx%d", width, height), coords);
            LayoutInflater inflater = LayoutInflater.from(context);
            // A null parent keeps the inflated root parentless, which ends the ancestor walk in
            // getX and getY at the row itself.
            View view = inflater.inflate(getLayoutId(context), null);
            // EXACTLY specs fix the row to width by height.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            View photoView = view.findViewById(R.id.contact_photo_view);
            if (SettingsManager.getBoolean(context, "hideContactPhotos")) {
                // A gone photo takes no space in the measured row.
                photoView.setVisibility(View.GONE);
            } else {
                // Forces a square photo whose side equals the row height, e.g. 120 by 120 in a
                // 720x120 row, before measuring.
                ViewGroup.LayoutParams params = photoView.getLayoutParams();
                params.width = height;
                params.height = height;
                photoView.setLayoutParams(params);
            }
            // Width, height and position stay zero until measure and then layout have run, so
            // every read below comes after these two calls.
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, width, height);
            TextView nameView = (TextView) view.findViewById(R.id.contact_name_view);
            View callIconView = view.findViewById(R.id.call_icon_view);
            View phoneIconView = view.findViewById(R.id.phone_icon_view);
            TextView callTimeView = (TextView) view.findViewById(R.id.call_time_view);
            TextView callDateView = (TextView) view.findViewById(R.id.call_date_view);
            TextView phoneView = (TextView) view.findViewById(R.id.phone_view);
            coords.photoX = getX(photoView);
            coords.photoY = getY(photoView);
            coords.photoWidth = getWidth(photoView, false);
            coords.photoHeight = getHeight(photoView, false);
            coords.nameX = getX(nameView);
            coords.nameY = getY(nameView);
            coords.nameWidth = getWidth(nameView, false);
            coords.nameHeight = getHeight(nameView, false);
            coords.nameFontSize = (int) nameView.getTextSize();
            // Ascent is the negative distance above the baseline, rounded: -13.4 becomes -13.
            coords.nameAscent = Math.round(nameView.getPaint().ascent());
            coords.callIconX = getX(callIconView);
            coords.callIconY = getY(callIconView);
            coords.callIconWidth = getWidth(callIconView, false);
            coords.callIconHeight = getHeight(callIconView, false);
            coords.phoneIconX = getX(phoneIconView);
            coords.phoneIconY = getY(phoneIconView);
            coords.phoneIconWidth = getWidth(phoneIconView, false);
            coords.phoneIconHeight = getHeight(phoneIconView, false);
            coords.callTimeX = getX(callTimeView);
            coords.callTimeY = getY(callTimeView);
            coords.callTimeWidth = getWidth(callTimeView, false);
            // Right edge of the call time view: x 600 and width 80 give 680.
            coords.callTimeRight = coords.callTimeX + coords.callTimeWidth;
            coords.callTimeFontSize = (int) callTimeView.getTextSize();
            coords.callTimeAscent = Math.round(callTimeView.getPaint().ascent());
            coords.callDateX = getX(callDateView);
            coords.callDateY = getY(callDateView);
            coords.callDateWidth = getWidth(callDateView, false);
            coords.callDateHeight = getHeight(callDateView, false);
            coords.callDateFontSize = (int) callDateView.getTextSize();
            coords.callDateAscent = Math.round(callDateView.getPaint().ascent());
            coords.callDateDescent = Math.round(callDateView.getPaint().descent());
            // Right edge of the call date, built from the same sum as callTimeRight.
            coords.callDateRight = coords.callDateX + coords.callDateWidth;
            coords.phoneX = getX(phoneView);
            coords.phoneY = getY(phoneView);
            coords.phoneWidth = getWidth(phoneView, false);
            coords.phoneHeight = getHeight(phoneView, false);
            coords.phoneFontSize = (int) phoneView.getTextSize();
            coords.phoneAscent = Math.round(phoneView.getPaint().ascent());
            coords.phoneDescent = Math.round(phoneView.getPaint().descent());
            // Distance from the name's left edge to the call icon's right edge: nameX 130,
            // callIconX 650 and width 40 give 560.
            coords.nameWidthNoCall = (coords.callIconX + coords.callIconWidth) - coords.nameX;
        }
        return coords;
    }

    private static int getLayoutId(Context context) {
        return R.layout.old_dialer_item;
    }

    /**
     * Each value is multiplied by density and truncated toward zero, e.g. 5 at density 1.33 is
     * 6.65 and becomes 6. The array length is kept.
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
     * Picks the medium height for setting 2, the large height for 3, and the default
     * contact_item_height for any other value.
     */
    public static int getHeight(Context context) {
        Resources r = context.getResources();
        int height;
        switch (SettingsManager.getInt(context, "contactItemHeight")) {
            case 2:
                height = r.getDimensionPixelSize(R.dimen.contact_item_height_medium);
                break;
            case 3:
                height = r.getDimensionPixelSize(R.dimen.contact_item_height_large);
                break;
            default:
                height = r.getDimensionPixelSize(R.dimen.contact_item_height);
                break;
        }
        return height;
    }

    /**
     * Sums the truncated getX of the view and of each ancestor until a parent is null, so the
     * result is measured from the row's left edge.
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
     * Same walk as getX, summing vertical offsets down from the row's top edge.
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
     * Every call here passes false, so only the laid-out width is returned; true would add the
     * left and right margins, e.g. 200 plus 10 and 10 gives 220. The cast throws
     * ClassCastException on params that are not MarginLayoutParams.
     */
    public static int getWidth(View v, boolean include_margin) {
        ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int i = v.getWidth();
        return (include_margin ? margin_params.leftMargin + margin_params.rightMargin : 0) + i;
    }

    /**
     * Vertical counterpart of getWidth: returns the laid-out height, plus the top and bottom
     * margins when include_margin is true.
     */
    public static int getHeight(View v, boolean include_margin) {
        ViewGroup.MarginLayoutParams margin_params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int i = v.getHeight();
        return (include_margin ? margin_params.topMargin + margin_params.bottomMargin : 0) + i;
    }
}
