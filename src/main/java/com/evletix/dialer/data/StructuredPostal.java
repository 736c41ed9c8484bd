/*
 * Holds one postal address of a contact, its display label and an icon, and builds a map intent
 * for it. When the stored label is null or empty, the label comes from the platform's standard
 * text for the address type.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;

public class StructuredPostal {

    public String formattedAddress;

    public String label;

    public int iconRes = R.drawable.ic_action_location;

    StructuredPostal(String aFormattedAddress, String aLabel, int aType) {
        this.formattedAddress = aFormattedAddress;
        this.label = getLabel(aType, aLabel);
    }

    public static String getLabel(int type, String label) {
        if (label == null || TextUtils.isEmpty(label)) {
            Context context = DialerApplication.getContext();
            label = (String) ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
                    context.getResources(), type, label);
        }
        return label;
    }

    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The address is percent-encoded into the q parameter of a geo URI at 0,0, so spaces and
        // commas in it survive parsing.
        intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(formattedAddress)));
        return intent;
    }

}
