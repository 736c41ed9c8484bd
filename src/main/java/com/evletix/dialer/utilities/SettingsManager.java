/*
 * Typed getters and setters over the default shared preferences, where each getter falls back to
 * the DEFAULTS entry for its key when the key is unset. A default is used only when its type
 * matches the getter; otherwise the fallback is false, 0 or null. getInt accepts a value stored
 * either as an int or as a numeric string. Setters write synchronously with commit, and the
 * speed-dial slots and the fixed premium-feature set are read here as well.
 */
package com.evletix.dialer.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, read from the default shared preferences with the defaults kept here. List
 * preferences store their values as strings, which getInt parses.
 */
public class SettingsManager {
    /**
     * One default per key; a key missing from this map reads as false, 0 or null, depending on the
     * getter.
     */
    private static final HashMap<String, Object> DEFAULTS = new HashMap<String, Object>();
    /**
     * The keys isPremiumFeature reports as premium; the set is filled once, at class load.
     */
    private static final Set<String> PREMIUM_FEATURES = new HashSet<String>(Arrays.asList(
            "contactClickAction", "contactLongClickAction", "contactDoubleClickAction",
            "swipeLeftAction", "swipeRightAction", "hideContactPhotos", "closeAfterCall"));

    static {
        DEFAULTS.put("callFound", false);
        DEFAULTS.put("closeAfterCall", false);
        DEFAULTS.put("hideActionBar", false);
        DEFAULTS.put("useOldContactLayout", false);
        DEFAULTS.put("showSeparators", true);
        DEFAULTS.put("favoriteOnTop", true);
        DEFAULTS.put("basicContactData", false);
        DEFAULTS.put("hideContactPhotos", false);
        DEFAULTS.put("useOldKeypadButtonLayout", false);
        DEFAULTS.put("vibrate", false);
        DEFAULTS.put("playDTMF", false);
        DEFAULTS.put("contactClickAction", 2);
        DEFAULTS.put("contactLongClickAction", 1);
        DEFAULTS.put("contactDoubleClickAction", 1);
        DEFAULTS.put("swipeLeftAction", 2);
        DEFAULTS.put("swipeRightAction", 1);
        DEFAULTS.put("contactItemHeight", 1);
        DEFAULTS.put("keypadButtonHeight", 0);
        DEFAULTS.put("vibrationDuration", 35);
        DEFAULTS.put("usePhoneNumber", 1);
        DEFAULTS.put("lastVersion", 0);
        DEFAULTS.put("contactFont", "Roboto-Light.ttf");
        DEFAULTS.put("keypadFont", "Roboto-Light.ttf");
        DEFAULTS.put("language", "system");
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key) {
        Object def = DEFAULTS.get(key);
        // A missing or non-Boolean default becomes false.
        return prefs(context).getBoolean(key, def instanceof Boolean && (Boolean) def);
    }

    public static int getInt(Context context, String key) {
        Object def = DEFAULTS.get(key);
        // A missing or non-Integer default becomes 0, as for "lastVersion" or any unknown key.
        int defValue = def instanceof Integer ? (Integer) def : 0;
        SharedPreferences prefs = prefs(context);
        try {
            // An unset key returns defValue without throwing; a ClassCastException comes only when
            // another type is stored under the key, such as the String a list preference saves.
            return prefs.getInt(key, defValue);
        } catch (ClassCastException stringValue) {
            try {
                // Reached only when a non-int value is stored. For example, a stored "2" returns
                // 2, while "abc", or a null from getString, raises NumberFormatException and
                // returns the default.
                return Integer.parseInt(prefs.getString(key, null));
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
    }

    public static String getString(Context context, String key) {
        Object def = DEFAULTS.get(key);
        return prefs(context).getString(key, def instanceof String ? (String) def : null);
    }

    public static void setInt(Context context, String key, int value) {
        // commit blocks until the write is done; its boolean result is ignored.
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Position 0..8 stands for keys 1..9, stored as "speedDial1".."speedDial9"; an empty slot is
     * null.
     */
    public static String getQuickDial(Context context, int position) {
        // Position 0 reads "speedDial1". The position is not range-checked, so 9 would read
        // "speedDial10".
        String number = prefs(context).getString("speedDial" + (position + 1), null);
        // An empty stored string counts as an empty slot, the same as an unset key.
        return TextUtils.isEmpty(number) ? null : number;
    }

    public static boolean getFavoriteOnTop() {
        // Reads through the application context, so callers without a Context of their own can use
        // it.
        return getBoolean(DialerApplication.getContext(), "favoriteOnTop");
    }

    public static boolean isPremiumFeature(Context context, String preferenceKey) {
        // The context is not read, and a null key is never premium.
        return preferenceKey != null && PREMIUM_FEATURES.contains(preferenceKey);
    }
}
