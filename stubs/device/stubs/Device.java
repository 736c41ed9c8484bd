/*
 * Part of the stand-in for the device's contacts provider and call log: registers DeviceProvider
 * under both authorities in Robolectric and puts rows in through the content resolver, as the
 * device's own apps would.
 */
package stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public class Device {

    public static void install() {
        DeviceProvider provider = Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with its name row and mobile numbers (the first one primary); returns its id. */
    public static long addContact(String name, boolean starred, String... numbers) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("starred", starred ? 1 : 0);
        // Writes the contact row and then its lookup key straight into Contacts, as DeviceProvider
        // accepts; on a device, new contacts come in through RawContacts and the provider makes
        // the lookup key itself.
        long id = ContentUris.parseId(resolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
        values.clear();
        values.put("lookup", "lookup" + id);
        resolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
        String[] parts = name.split(" ", 2);
        addData(id, StructuredName.CONTENT_ITEM_TYPE, name, parts[0], parts.length > 1 ? parts[1] : null);
        for (int i = 0; i < numbers.length; i++) {
            long row = addData(id, Phone.CONTENT_ITEM_TYPE, numbers[i], String.valueOf(Phone.TYPE_MOBILE), null);
            if (i == 0) {
                values.clear();
                values.put("is_primary", 1);
                resolver().update(ContactsContract.Data.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(row)});
            }
        }
        return id;
    }

    /** Puts a contact into an account. */
    public static void setAccount(long contactId, String name, String type) {
        ContentValues values = new ContentValues();
        values.put("account_name", name);
        values.put("account_type", type);
        resolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(contactId)});
    }

    /** Adds a Data row of the given mimetype with data1, data2, ... in order; returns its id. */
    public static long addData(long contactId, String mimetype, String... data) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimetype);
        for (int i = 0; i < data.length; i++) {
            values.put("data" + (i + 1), data[i]);
        }
        return ContentUris.parseId(resolver().insert(ContactsContract.Data.CONTENT_URI, values));
    }

    public static void addCall(String number, long date, long duration, int type, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, isNew ? 1 : 0);
        resolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
