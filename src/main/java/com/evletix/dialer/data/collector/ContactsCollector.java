/*
 * Static entry points that query the Android contacts provider and build Contact objects from the
 * rows. Each query method picks a Collector for its projection, selection and row conversion, runs
 * the query, points the collector's QueryHelper at the cursor, and walks the rows, letting the
 * collector merge rows of the same contact. The bulk loaders return a map from lookup key to
 * Contact, and the single-contact loaders return one Contact. All loaders return null on a null or
 * empty cursor, and those other than getContactsBasic also return null when the query throws
 * IllegalStateException. Phone lookups also fill a shared static map from a separator-free number
 * to a lookup key.
 */
package com.evletix.dialer.data.collector;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;

import java.util.HashMap;

public class ContactsCollector {

    private static final String LOG_TAG = "ContactsCollector";
    /**
     * Row count of the last cursor read by getContactsBasic or getContacts. It counts Data rows,
     * not contacts, because one contact may span several rows.
     */
    public static int size;

    /**
     * Shared by all callers and kept between calls. It maps a number with separators stripped to a
     * lookup key, and a later put for the same number replaces the earlier value.
     */
    private static HashMap<String, String> mNumberHashMap = new HashMap<String, String>();

    /**
     * Supplies a query's projection and selection and turns cursor rows into Contacts.
     * cursorToContact gets null for a contact's first row and the contact built so far for each
     * later row.
     */
    public static interface Collector {
        String[] getColumns();

        QueryHelper getQueryHelper();

        Contact cursorToContact(Contact contact, QueryHelper helper, String lookupKey);
    }

    /**
     * Copies one Data row of a single MIME type into the given contact and returns the contact to
     * keep.
     */
    public static interface Converter {
        Contact convert(Contact contact, QueryHelper helper);
    }

    public static HashMap<String, Contact> getContactsBasic(Context context) {
        Collector baseCollector = new BasicContactCollector();
        QueryHelper baseHelper = baseCollector.getQueryHelper();
        // Appended after the collector's own MIME type condition, so the selection reads MIMETYPE
        // = ? AND HAS_PHONE_NUMBER = ? with the arguments in that order.
        baseHelper.compare(ContactsContract.Data.HAS_PHONE_NUMBER, "1");

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                baseCollector.getColumns(),
                baseHelper.getConditions(),
                baseHelper.getArgs(),
                null);

        if (cursor != null) {
            if (cursor.getCount() < 1)
                cursor.close();
            else {
                HashMap<String, Contact> contacts = new HashMap<String, Contact>();
                size = cursor.getCount();
                baseHelper.setCursor(cursor);
                // Rows are grouped by lookup key, which is column 1 of the projection. For
                // example, three phone rows with the same key are merged into one Contact.
                while (cursor.moveToNext()) {
                    String id = cursor.getString(1);
                    Contact contact = contacts.get(id);
                    boolean isNew = contact == null;
                    contact = baseCollector.cursorToContact(contact, baseHelper, id);
                    if (isNew)
                        contacts.put(contact.getLookupKey(), contact);
                }
                cursor.close();
                return contacts;
            }
        }
        return null;
    }

    public static HashMap<String, Contact> getContacts(Context context) {
        return getContacts(context, null, null);
    }

    public static HashMap<String, Contact> getContacts(Context context, String conditions,
                                                       String[] args) {
        Collector baseCollector = new ContactCollector();
        QueryHelper baseHelper = baseCollector.getQueryHelper();
        baseHelper.compare(ContactsContract.Data.HAS_PHONE_NUMBER, "1");
        // addCondition drops the extra condition when it is null or empty, or when args is null or
        // empty. A caller's condition without placeholders is therefore not applied.
        baseHelper.addCondition(conditions, args);
        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    baseCollector.getColumns(),
                    baseHelper.getConditions(),
                    baseHelper.getArgs(),
                    null);
            if(cursor == null)
                return null;
        }
        catch (IllegalStateException ex){
            return null;
        }

        if (cursor != null)
            if (cursor.getCount() >= 1)
                if (cursor.moveToFirst()) {
                    HashMap<String, Contact> contacts = new HashMap<String, Contact>();
                    size = cursor.getCount();
                    baseHelper.setCursor(cursor);
                    do {
                        String id = cursor.getString(1);
                        Contact contact = contacts.get(id);
                        boolean isNew = contact == null;
                        contact = baseCollector.cursorToContact(contact, baseHelper, id);
                        if (isNew)
                            contacts.put(contact.getLookupKey(), contact);
                    } while (!cursor.isClosed() && cursor.moveToNext());
                    cursor.close();
                    return contacts;
                }
        cursor.close();
        return null;
    }

    public static Contact getContact(Context context, Uri lookupUri) {
        Collector collector = new FullContactCollector();
        QueryHelper queryHelper = collector.getQueryHelper();
        // Querying the lookup URI's entities path yields the contact's Data rows, and the
        // collector's MIME type IN condition still limits which ones are returned.
        Uri uri = Uri.withAppendedPath(lookupUri, "entities");
        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(
                    uri,
                    collector.getColumns(),
                    queryHelper.getConditions(),
                    queryHelper.getArgs(),
                    null);
            if (cursor == null)
                return null;
        }
        catch (IllegalStateException ex){
            return null;
        }

        if (cursor != null)
            if (cursor.getCount() >= 1)
                if (cursor.moveToFirst()) {
                    Contact contact = null;
                    queryHelper.setCursor(cursor);
                    do {
                        // The lookup key is read by the name "lookup", the column behind
                        // LOOKUP_KEY, which FullContactCollector's projection includes.
                        String id = queryHelper.getString("lookup");
                        contact = collector.cursorToContact(contact, queryHelper, id);
                    } while (!cursor.isClosed() && cursor.moveToNext());
                    cursor.close();
                    return contact;
                }
        cursor.close();
        return null;
    }

    public static Contact getContact(Context context, String lookupKey) {
        Collector collector = new FullContactCollector();
        QueryHelper queryHelper = collector.getQueryHelper();
        queryHelper.compare(ContactsContract.Data.HAS_PHONE_NUMBER, "1");
        // Conditions join as MIMETYPE IN (...) AND HAS_PHONE_NUMBER = ? AND lookup = ?, so a
        // contact with no phone number yields no rows and null.
        queryHelper.compare(ContactsContract.Contacts.LOOKUP_KEY, lookupKey);
        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    collector.getColumns(),
                    queryHelper.getConditions(),
                    queryHelper.getArgs(),
                    null);
            if (cursor == null)
                return null;
        }
        catch (IllegalStateException ex){
            return null;
        }

        if (cursor != null)
            if (cursor.getCount() >= 1)
                if (cursor.moveToFirst()) {
                    Contact contact = null;
                    queryHelper.setCursor(cursor);
                    do {
                        contact = collector.cursorToContact(contact, queryHelper, lookupKey);
                    } while (!cursor.isClosed() && cursor.moveToNext());
                    cursor.close();
                    return contact;
                }
        cursor.close();
        return null;
    }

    /**
     * Finds the contact owning a number through the PhoneLookup filter URI and builds it from the
     * first matching row only. Returns null when nothing matches or the query throws
     * IllegalStateException.
     */
    public static Contact lookup(Context context, String number) {
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor lookupCursor = null;
        try{
            lookupCursor = context.getContentResolver().query(
                    uri,
                    new String[]{
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.LOOKUP_KEY,
                            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                            ContactsContract.PhoneLookup.STARRED,
                            ContactsContract.PhoneLookup.NUMBER,
                            ContactsContract.PhoneLookup.TYPE,
                            ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null);
        }
        catch (IllegalStateException exc){
            Log.e(LOG_TAG, "WARNING! lookup query exc, " + exc);
        }
        Contact c = null;
        if(lookupCursor != null)
            if (lookupCursor.moveToNext())
                c = lookupCursorToContact(lookupCursor);
        if(lookupCursor != null)
            lookupCursor.close();
        return c;
    }

    /**
     * Reads by position, so the indexes must follow the projection in lookup: 0 id, 1 lookup key,
     * 3 starred, 4 number, 5 type, 6 display name. The resulting contact holds just that one
     * number, which is also recorded in the shared number map.
     */
    private static Contact lookupCursorToContact(Cursor cursor) {
        Contact contact = new Contact();
        contact.setLookupKey(cursor.getString(1));
        contact.setFavorite(cursor.getInt(3) == 1);
        contact.setDisplayName(cursor.getString(6));
        contact.setId(cursor.getLong(0));
        PhoneNumber number = new PhoneNumber();
        number.setNumber(cursor.getString(4));
        number.setType(cursor.getInt(5));
        contact.addPhoneNumber(number);

        mNumberHashMap.put(stripSeparators(number.getNumber()), contact.getLookupKey());
        return contact;
    }

    /**
     * Returns the live shared map, so changes made through it affect later readers.
     */
    public static HashMap<String, String> getNumberHash() {
        return mNumberHashMap;
    }

    /**
     * Keeps only the characters PhoneNumberUtils.isNonSeparator accepts, such as digits, +, * and
     * #. For example, "+1 (555) 010-2030" becomes "+15550102030". Null gives null, and a string
     * with no such characters gives an empty string.
     */
    public static String stripSeparators(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        int len = phoneNumber.length();
        char[] ret = new char[len];
        int off = 0;
        for (int i = 0; i < len; i++) {
            char c = phoneNumber.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                ret[off++] = c;
            }
        }
        return new String(ret, 0, off);
    }

    public static void putPhoneNumberHash(String number, String contactId) {
        mNumberHashMap.put(stripSeparators(number), contactId);
    }

}
