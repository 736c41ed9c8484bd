/*
 * Turns contact Data rows of five MIME types (phone, organization, structured name, nickname and
 * note) into Contact objects. The query helper restricts rows to those types.
 * ContactsCollector.getContacts calls cursorToContact once per row and passes back the Contact
 * built so far for the same lookup key. The first row sets the contact's header fields, and each
 * row is then handed to the converter registered for its MIME type.
 */
package com.evletix.dialer.data.collector;

import android.provider.ContactsContract;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.converters.NicknameConverter;
import com.evletix.dialer.data.converters.NoteConverter;
import com.evletix.dialer.data.converters.OrganizationConverter;
import com.evletix.dialer.data.converters.PhoneConverter;
import com.evletix.dialer.data.converters.StructuredNameConverter;

import java.util.HashMap;

public class ContactCollector implements ContactsCollector.Collector {

    /**
     * Maps a MIME type to the converter that copies that row kind into a Contact. It must list the
     * same types as the IN condition in getQueryHelper, or rows are either never fetched or
     * fetched and ignored.
     */
    private final HashMap<String, ContactsCollector.Converter> mConverters;

    public ContactCollector() {
        mConverters = new HashMap<String, ContactsCollector.Converter>();
        mConverters.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, new OrganizationConverter());
        mConverters.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, new StructuredNameConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new PhoneConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, new NicknameConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, new NoteConverter());
    }

    @Override
    public String[] getColumns() {
        // The fixed positions matter because getContacts reads the lookup key with
        // cursor.getString(1). All other columns are read by name through QueryHelper, so their
        // order is free.
        return new String[]{
                /*MUST BE AT POSITION 0*/
                ContactsContract.Contacts.Data._ID,
                /*MUST BE AT POSITION 1*/
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                ContactsContract.PhoneLookup.STARRED,
                /*PHONES*/
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                /*ORGANIZATION*/
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TYPE,
                /*PHONES*/
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                /*NOTE*/
                ContactsContract.CommonDataKinds.Note.NOTE,
                /*STRUCTURED NAME*/
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                /*NICKNAME*/
                ContactsContract.CommonDataKinds.Nickname.NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        };
    }

    @Override
    public QueryHelper getQueryHelper() {
        QueryHelper helper = new QueryHelper();
        // Builds MIMETYPE IN (?, ?, ?, ?, ?) with the five types as arguments, and callers append
        // further AND conditions.
        helper.addInCondition(
                ContactsContract.Data.MIMETYPE, new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
        });
        return helper;
    }

    @Override
    public Contact cursorToContact(Contact contact, QueryHelper helper, String lookupKey) {
        // A null contact means this row is the first one seen for its lookup key.
        boolean isNew = false;
        if (contact == null) {
            isNew = true;
            contact = new Contact();
        }

        if (isNew) {
            contact.setLookupKey(lookupKey);
            contact.setFavorite(helper.getInt(ContactsContract.Contacts.STARRED) == 1);
            contact.setDisplayName(helper.getString(ContactsContract.Data.DISPLAY_NAME));
            contact.setId(helper.getLong(ContactsContract.Data.CONTACT_ID));
        }
        // Rows whose MIME type has no converter leave the contact unchanged. Otherwise the
        // converter's return value replaces the contact, and the caller keeps whatever this method
        // returns.
        String mimeType = helper.getString(ContactsContract.Data.MIMETYPE);

        if (mConverters.containsKey(mimeType)) {
            contact = mConverters.get(mimeType).convert(contact, helper);
        }
        return contact;
    }
}
