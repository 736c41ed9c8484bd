/*
 * Turns the current website row into a website on the contact, passing the URL, custom label and
 * type, and returns the same contact changed in place.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Adds a website.
 */
public class WebsiteConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.addWebsite(helper.getString(CommonDataKinds.Website.URL),
                helper.getString(CommonDataKinds.Website.LABEL), helper.getInt(CommonDataKinds.Website.TYPE));
        return contact;
    }
}
