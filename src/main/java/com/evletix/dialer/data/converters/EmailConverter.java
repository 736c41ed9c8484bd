/*
 * Turns the current email data row into an address on the contact, passing the address, custom
 * label and type, and returns the same contact changed in place.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Adds an email address.
 */
public class EmailConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.addEmail(helper.getString(CommonDataKinds.Email.ADDRESS),
                helper.getString(CommonDataKinds.Email.LABEL), helper.getInt(CommonDataKinds.Email.TYPE));
        return contact;
    }
}
