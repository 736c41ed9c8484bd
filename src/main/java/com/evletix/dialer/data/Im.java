/*
 * Builds an instant-messaging entry whose label is the custom one when present, else the
 * platform's label for its type, with a default message icon.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;

/**
 * One instant-messaging address. Its label falls back to the platform's type label.
 */
public class Im {
    public String data;
    public String label;
    public int iconRes = R.drawable.ic_action_message;

    Im(String data, String label, int typeId) {
        this.data = data;
        this.label = getLabel(typeId, label);
    }

    public static String getLabel(int typeId, String customLabel) {
        // getTypeLabel reads resources from the application context, so this works only after
        // DialerApplication.onCreate; a non-empty custom label skips it.
        if (customLabel == null || TextUtils.isEmpty(customLabel)) {
            Context c = DialerApplication.getContext();
            customLabel = (String) ContactsContract.CommonDataKinds.Im.getTypeLabel(c.getResources(), typeId, customLabel);
        }
        return customLabel;
    }
}
