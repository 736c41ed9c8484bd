/*
 * Holds one related person's name for a contact with a label and icon. A null or empty custom
 * label is replaced by the platform label for the relation type id, read through the application
 * context.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;

public class Relation {
    public String label;
    public String name;
    public int iconRes = R.drawable.ic_action_users;

    Relation(String name, String label, int typeId) {
        this.name = name;
        this.label = getLabel(typeId, label);
    }

    public static String getLabel(int typeId, String customLabel) {
        if (customLabel == null || TextUtils.isEmpty(customLabel)) {
            Context c = DialerApplication.getContext();
            customLabel = (String) ContactsContract.CommonDataKinds.Relation.getTypeLabel(c.getResources(), typeId, customLabel);
        }
        return customLabel;
    }

}
