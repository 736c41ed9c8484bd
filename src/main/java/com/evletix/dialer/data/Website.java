/*
 * Holds one website entry of a contact: its URL, a label and an icon, plus an intent that opens
 * the URL. A label given by the contact data is kept, and an empty or null one is replaced by a
 * string resource chosen from the website type.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;

public class Website {

    public String url;

    public String label;
    public int iconRes;

    Website(String aUrl, String aLabel, int type) {
        this.url = aUrl;
        this.label = getLabel(type, aLabel);
        this.iconRes = getIconRes(type);
    }

    /**
     * Returns null when no label is given and the type matches none of the seven cases below.
     */
    public static String getLabel(int type, String label) {
        if (label == null || TextUtils.isEmpty(label)) {
            Context context = DialerApplication.getContext();
            switch (type) {
                case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                    label = context.getString(R.string.website_homepage);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                    label = context.getString(R.string.website_blog);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                    label = context.getString(R.string.website_profile);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                    label = context.getString(R.string.website_home);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                    label = context.getString(R.string.website_work);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                    label = context.getString(R.string.website_ftp);
                    break;
                case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                    label = context.getString(R.string.website_other);
                    break;
                default:
                    label = null;
                    break;
            }
        }
        return label;
    }

    /**
     * The type is not used, so every website gets the same icon.
     */
    public static int getIconRes(int type) {
        return R.drawable.ic_website;
    }

    public Intent getIntent() {
        Uri uri = Uri.parse(url);
        if(TextUtils.indexOf(url,"http") != 0)
            uri = Uri.parse("http://"+url);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

}
