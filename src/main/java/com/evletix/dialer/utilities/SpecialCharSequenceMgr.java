/*
 * Matches keypad text against two code forms, acts on the first that fits, and returns whether the
 * input was consumed. The device-id code opens a dialog. The wrapped form has its inner code cut
 * out and broadcast as a URI, which any receiver registered for that code can handle.
 */
package com.evletix.dialer.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.evletix.dialer.R;

/**
 * Handles the special codes typed on the keypad: *#06# shows the device id, and *#*#code#*#* is
 * sent as the platform's secret-code broadcast.
 */
public class SpecialCharSequenceMgr {
    private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";

    /**
     * Returns true when input is a special code and has been handled.
     */
    public static boolean handleChars(Context context, String input) {
        if ("*#06#".equals(input)) {
            String id;
            try {
                // getDeviceId throws SecurityException when the phone-state permission is missing;
                // that case falls through to the unavailable text.
                id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e) {
                id = null;
            }
            new AlertDialog.Builder(context)
                    .setTitle(R.string.imei)
                    .setMessage(id != null ? id : context.getString(R.string.imei_unavailable))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        // input must not be null: a non-matching null would throw here, since the equals check
        // above is called on the literal.
        int length = input.length();
        // A length over 8 requires at least one character between the four-character prefix and
        // suffix. For example, "*#*#123#*#*" has length 11 and gives substring(4, 7) = "123".
        if (length > 8 && input.startsWith("*#*#") && input.endsWith("#*#*")) {
            Intent intent = new Intent(SECRET_CODE_ACTION,
                    Uri.parse("android_secret_code://" + input.substring(4, length - 4)));
            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }
}
