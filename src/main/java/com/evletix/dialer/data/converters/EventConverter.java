/*
 * Turns the current event data row into an event on the contact, passing the start date as stored,
 * its custom label and its type, and returns the same contact changed in place.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Adds an event such as a birthday.
 */
public class EventConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.addEvent(helper.getString(CommonDataKinds.Event.START_DATE),
                helper.getString(CommonDataKinds.Event.LABEL), helper.getInt(CommonDataKinds.Event.TYPE));
        return contact;
    }
}
