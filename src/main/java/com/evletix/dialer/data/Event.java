/*
 * Holds one dated event of a contact with its label and icon; when no custom label is given, the
 * label comes from the platform string resource for the event type.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;

public class Event {
    public String label;
    public String date;
    public int iconRes = R.drawable.ic_action_calendar_day;

    Event(String date, String label, int typeId) {
        this.date = date;
        this.label = getLabel(typeId, label);
    }

    /**
     * Resolves the type's string resource through the application context.
     */
    public static String getLabel(int typeId, String customLabel) {
        if (customLabel == null || TextUtils.isEmpty(customLabel)) {
            Context c = DialerApplication.getContext();
            customLabel = c.getString(ContactsContract.CommonDataKinds.Event.getTypeResource(typeId));
        }
        return customLabel;
    }

}
