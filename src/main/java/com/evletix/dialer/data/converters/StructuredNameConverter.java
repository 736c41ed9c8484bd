/*
 * Copies the given, middle and family name columns of the current name row into the contact's
 * separate name fields, and returns the same contact changed in place.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Sets the given, middle and family names.
 */
public class StructuredNameConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.setFirstName(helper.getString(CommonDataKinds.StructuredName.GIVEN_NAME));
        contact.setMiddleName(helper.getString(CommonDataKinds.StructuredName.MIDDLE_NAME));
        contact.setLastName(helper.getString(CommonDataKinds.StructuredName.FAMILY_NAME));
        return contact;
    }
}
