/*
 * Copies the note column of the current data row onto the contact, where the text search looks
 * last, and returns the same contact.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Sets the note.
 */
public class NoteConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.setNote(helper.getString(CommonDataKinds.Note.NOTE));
        return contact;
    }
}
