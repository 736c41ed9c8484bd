/*
 * Turns the current relation data row into a related person on the contact, passing the name,
 * custom label and type, and returns the same contact changed in place.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Adds a related person.
 */
public class RelationConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.addRelation(helper.getString(CommonDataKinds.Relation.NAME),
                helper.getString(CommonDataKinds.Relation.LABEL), helper.getInt(CommonDataKinds.Relation.TYPE));
        return contact;
    }
}
