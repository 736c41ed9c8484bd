/*
 * Two static pass-throughs to the platform log that check the logging switch on every call, so
 * turning it on or off takes effect at once.
 */
package com.evletix.dialer.utilities;

/**
 * The app's log: writes to android.util.Log only while Utils.enableLogging() allows it.
 */
public class Log {

    public static void i(String tag, String msg) {
        if (Utils.enableLogging()) {
            // String.valueOf turns a null msg into the text "null" rather than handing null on to
            // the platform log.
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (Utils.enableLogging()) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }
}
