/*
 * Holds one email address of a contact with a display label and icon, and builds a send-to intent
 * for it. The label is resolved at construction: a non-empty custom label is kept, otherwise the
 * platform's label for the type id is looked up through the application context.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;

public class Email {
    public String address;
    public String label;
    public int iconRes = R.drawable.ic_action_mail;


    Email(String address, String label, int typeId) {
        this.address = address;
        this.label = getLabel(typeId, label);
    }

    /**
     * Addresses the mail through EXTRA_EMAIL as a one-element array alongside a bare mailto: URI.
     */
    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("application/octet-stream");
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new
                String[]{address});

        return intent;
    }

    /**
     * Needs DialerApplication's context to be ready; an empty string counts as no custom label,
     * just like null.
     */
    public static String getLabel(int typeId, String customLabel) {
        if (customLabel == null || TextUtils.isEmpty(customLabel)) {
            Context c = DialerApplication.getContext();
            customLabel = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(c.getResources(), typeId, customLabel);
        }
        return customLabel;
    }

}
