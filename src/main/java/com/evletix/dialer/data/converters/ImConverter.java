/*
 * Turns the current instant-messaging data row into an entry on the contact, passing the address,
 * custom label and type, and returns the same contact changed in place.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Adds an instant-messaging address.
 */
public class ImConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.addIm(helper.getString(CommonDataKinds.Im.DATA),
                helper.getString(CommonDataKinds.Im.LABEL), helper.getInt(CommonDataKinds.Im.TYPE));
        return contact;
    }
}
