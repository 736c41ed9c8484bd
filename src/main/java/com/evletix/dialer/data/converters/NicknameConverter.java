/*
 * Copies the nickname column of the current data row onto the contact, where the text search can
 * match it, and returns the same contact changed in place.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Sets the nickname.
 */
public class NicknameConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.setNickname(helper.getString(CommonDataKinds.Nickname.NAME));
        return contact;
    }
}
