/*
 * Wraps a Resources object and forwards drawable, colour and bitmap lookups to it by the app's
 * resource ids. The private constructor leaves the static factory as the only way to get an
 * instance.
 */
package com.evletix.dialer.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

/**
 * Resources of the active theme, looked up by the app's own resource ids. The app ships only its
 * default theme, for which getThemeResources returns null and callers use their own resources.
 */
public class ThemeHelper {
    private final Resources mResources;

    private ThemeHelper(Resources resources) {
        mResources = resources;
    }

    public static ThemeHelper getThemeResources(Context context) {
        return null;
    }

    public Drawable getDrawable(int appDrawableId) {
        // getDrawable and getColor throw Resources.NotFoundException when mResources has no entry
        // for the id.
        return mResources.getDrawable(appDrawableId);
    }

    public int getColor(int appColorId) {
        return mResources.getColor(appColorId);
    }

    public Bitmap getBitmap(int appDrawableId) {
        // Decodes a new bitmap on every call; nothing is cached here.
        return BitmapFactory.decodeResource(mResources, appDrawableId);
    }
}
