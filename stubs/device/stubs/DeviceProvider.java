/*
 * Stand-in for the device's contacts provider (authority com.android.contacts) and call log
 * (authority call_log), which Robolectric does not have. Rows live in an in-memory SQLite database
 * and are put in by tests or the start through insert. It answers the queries, updates and
 * deletes the app makes: Data rows (with their contact's lookup key, name, star and whether it has
 * a phone number), Contacts and their accounts as RawContacts, a contact's entities by lookup key or id, the PhoneLookup filter by
 * number, and Calls. Photos are absent.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.List;

public class DeviceProvider extends ContentProvider {
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, starred INTEGER DEFAULT 0, photo_thumb_uri TEXT, account_name TEXT,"
                        + " account_type TEXT)");
                // Each contact has exactly one raw contact, with the same _id as the contact; on
                // the platform a contact can join several raw contacts that have their own ids.
                db.execSQL("CREATE VIEW raw_contacts AS SELECT _id, _id AS contact_id, account_name, account_type FROM contacts");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                        + " is_super_primary INTEGER DEFAULT 0");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i);
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, lookup, display_name, starred,"
                        + " photo_thumb_uri, CAST(EXISTS (SELECT 1 FROM data p WHERE p.contact_id = data.contact_id"
                        + " AND p.mimetype = '" + PHONE + "') AS INTEGER) AS has_phone_number"
                        + " FROM data JOIN contacts ON contacts._id = data.contact_id");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER DEFAULT 0, name TEXT,"
                        + " numbertype INTEGER, numberlabel TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table a URI writes to. */
    private static String table(Uri uri) {
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return "calls";
        }
        return "data".equals(uri.getPathSegments().get(0)) ? "data" : "contacts";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(CallLog.AUTHORITY.equals(uri.getAuthority())
                ? CallLog.Calls.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return mDb.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if ("phone_lookup".equals(path.get(0))) {
            return phoneLookup(projection, path.get(1));
        }
        if (path.get(path.size() - 1).equals("entities")) {
            String where = path.get(1).equals("lookup") ? "lookup = ?" : "contact_id = ?";
            String[] args = {path.get(1).equals("lookup") ? path.get(2) : path.get(1)};
            if (selection != null) {
                where += " AND (" + selection + ")";
                args = concat(args, selectionArgs);
            }
            return mDb.query("data_view", projection, where, args, null, null, sortOrder);
        }
        if ("data".equals(path.get(0))) {
            return mDb.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (("contacts".equals(path.get(0)) || "raw_contacts".equals(path.get(0))) && path.size() == 1) {
            return mDb.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    private Cursor phoneLookup(String[] projection, String number) {
        MatrixCursor result = new MatrixCursor(projection);
        Cursor rows = mDb.rawQuery("SELECT contact_id AS _id, lookup, photo_thumb_uri, starred, data1 AS number,"
                + " data2 AS type, data3 AS label, display_name FROM data_view WHERE mimetype = ?", new String[]{PHONE});
        while (rows.moveToNext()) {
            if (PhoneNumberUtils.compare(rows.getString(4), number)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int column = rows.getColumnIndex(projection[i]);
                    row[i] = column < 0 ? null : rows.getType(column) == Cursor.FIELD_TYPE_INTEGER
                            ? (Object) rows.getLong(column) : rows.getString(column);
                }
                result.addRow(row);
            }
        }
        rows.close();
        return result;
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any table takes any columns here, so Contacts rows and lookup keys are written directly
        // and Data rows carry contact_id; the platform's contacts provider refuses inserts into
        // Contacts and needs raw_contact_id on a Data insert.
        long id = mDb.insert(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the platform's providers give MIME types such as
        // Contacts.CONTENT_TYPE for their URIs.
        return null;
    }
}
