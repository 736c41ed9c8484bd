/*
 * Reads one row per phone number from the contacts Data table and folds the rows into Contact
 * objects keyed by lookup key. ContactsCollector.getContactsBasic supplies the rows and decides
 * whether a row starts a new contact. This collector fills the name, favourite flag and id only on
 * a contact's first row and passes every row to PhoneConverter.
 */
package com.evletix.dialer.data.collector;

import android.provider.ContactsContract;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.converters.PhoneConverter;

public class BasicContactCollector implements ContactsCollector.Collector {

    @Override
    public String[] getColumns() {
        // The lookup key must stay second, because getContactsBasic reads it by position with
        // cursor.getString(1).
        return new String[]{
                /*CONTACTS*/
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.STARRED,
                /*PHONES*/
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.LABEL
        };
    }

    @Override
    public QueryHelper getQueryHelper() {
        QueryHelper helper = new QueryHelper();
        // Only phone rows are selected, and getContactsBasic appends a HAS_PHONE_NUMBER condition
        // after this one.
        helper.compare(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        return helper;
    }

    @Override
    public Contact cursorToContact(Contact contact, QueryHelper helper, String lookupKey) {
        if (contact == null) {
            contact = new Contact();
            contact.setLookupKey(lookupKey);
            contact.setFavorite(helper.getInt(ContactsContract.Contacts.STARRED) == 1);
            contact.setDisplayName(helper.getString(ContactsContract.Data.DISPLAY_NAME));
            contact.setId(helper.getLong(ContactsContract.Data.CONTACT_ID));
        }

        // Each row is one phone number, added as PhoneConverter adds it, which also maps the
        // number to the contact's lookup key.
        return new PhoneConverter().convert(contact, helper);
    }
}
