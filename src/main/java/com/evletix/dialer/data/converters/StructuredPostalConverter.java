/*
 * Turns the current postal row into an address on the contact, using the platform's formatted
 * address rather than its separate parts, with its custom label and type, and returns the same
 * contact.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Adds a postal address.
 */
public class StructuredPostalConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.addStructuredPostal(helper.getString(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS),
                helper.getString(CommonDataKinds.StructuredPostal.LABEL), helper.getInt(CommonDataKinds.StructuredPostal.TYPE));
        return contact;
    }
}
