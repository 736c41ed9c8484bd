package com.evletix.dialer.data.collector;

import android.provider.ContactsContract;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;

/**
 * Reads phone rows only, giving lightweight contacts with numbers but no other data kinds.
 */
public class BasicContactCollector implements ContactsCollector.Collector {

    @Override
    public String[] getColumns() {
        // Every column read in cursorToContact must be listed here, and LOOKUP_KEY must stay
        // second because getContactsBasic reads the key by index 1.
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
        helper.compare(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        return helper;
    }

    @Override
    public Contact cursorToContact(Contact contact, QueryHelper helper, String lookupKey) {
        // Contact-level fields come from the first row seen for a contact; later rows only add
        // phone numbers.
        if (contact == null) {
            contact = new Contact();
            contact.setLookupKey(lookupKey);
            contact.setFavorite(helper.getInt(ContactsContract.Contacts.STARRED) == 1);
            contact.setDisplayName(helper.getString(ContactsContract.Data.DISPLAY_NAME));
            contact.setId(helper.getLong(ContactsContract.Data.CONTACT_ID));
        }

        PhoneNumber number = new PhoneNumber();
        // DATA1, DATA2 and DATA3 are the generic columns behind Phone.NUMBER, TYPE and LABEL,
        // which the projection includes.
        number.setNumber(helper.getString(ContactsContract.Data.DATA1));
        number.setType(helper.getInt(ContactsContract.Data.DATA2));
        number.setPrimary(helper.getInt(ContactsContract.Data.IS_PRIMARY) == 1);
        number.setLabel(helper.getString(ContactsContract.Data.DATA3));
        contact.addPhoneNumber(number);

        // Each number, with separators stripped, is mapped to the contact's lookup key in the
        // shared map so later number lookups can find it.
        ContactsCollector.putPhoneNumberHash(number.getNumber(), contact.getLookupKey());
        return contact;
    }
}
