/*
 * Reads, enriches and deletes Android call log rows as CallLogItem objects through the
 * ContentResolver. Every collect overload funnels into one query sorted by number then date. That
 * query keeps either the newest call per number, keyed by number, or every call, keyed by its
 * date, and returns them in a CallLogResult with the row count and newest date. lookup fills in
 * one item's contact lookup key and stored number. Each delete overload calls
 * ContactsService.setCachedCalls(null) before removing rows matched by date or by
 * separator-stripped number.
 */
package com.evletix.dialer.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.evletix.dialer.services.ContactsService;

import java.util.HashMap;

public class CallLogCRUD {
    private static final String LOG_TAG = "CallLogCRUD";

    /**
     * fetched is the number of rows the query returned, not the number kept in calls; lastCall is
     * the largest date read, or 0 when nothing was read.
     */
    public static class CallLogResult {
        public int fetched = 0;
        public HashMap<String, CallLogItem> calls;
        public long lastCall = 0;

        public CallLogResult(int f, HashMap<String, CallLogItem> c, long lc) {
            fetched = f;
            calls = c;
            lastCall = lc;
        }

        @Override
        public String toString() {
            return new StringBuilder(super.toString())
                .append(", ")
                .append("fetched: ")
                .append(fetched)
                .append(", ")
                .append("calls size: ")
                .append(calls.size())
                .toString();
        }
    }

    public static int size = 0;

    /**
     * Reads only calls strictly newer than lastCall, one per number, so passing an earlier
     * result's lastCall back in gives an incremental refresh.
     */
    public static CallLogResult collect(Context context, long lastCall) {
        return collect(context, "date > ?", new String[]{String.valueOf(lastCall)}, true, null);
    }

    public static CallLogResult collect(Context context, long lastCall, HashMap<String,
            CallLogItem> calls) {
        return collect(context, "date > ?", new String[]{String.valueOf(lastCall)}, true, calls);
    }

    public static CallLogResult collect(Context context) {
        return collect(context, null, null, true);
    }

    public static CallLogResult collect(Context context, String where, String[] whereArgs,
            boolean distinct) {
        return collect(context, where, whereArgs, distinct, null);
    }

    /**
     * Returns null when the provider gives no cursor or the query throws. A null calls map is
     * replaced by a new one only when rows exist, and merging into a given map keeps the later
     * call per number.
     */
    public static CallLogResult collect(Context context, String where, String[] whereArgs,
            boolean distinct, HashMap<String, CallLogItem> calls) {
        ContentResolver cr = context.getContentResolver();
        Uri callLogUri = CallLog.Calls.CONTENT_URI;

        // This column order fixes the indices 0 to 3 read below and in cursorToCallLogItem.
        String[] _select = new String[] {
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.NUMBER
        };
        // Number descending then date descending puts each number's rows together, with its newest
        // call first.
        String order = CallLog.Calls.NUMBER + " DESC, " + CallLog.Calls.DATE + " DESC";
        Cursor cursor = null;

        try {
            cursor = cr.query(callLogUri, _select, where, whereArgs, order);

            if(cursor == null) {
                return null;
            }
        } catch (IllegalStateException exc) {
            Log.e(LOG_TAG, "WARNING! contacts query exc, " + exc);
            return null;
        } catch (SQLiteException exc) {
            Log.e(LOG_TAG, "WARNING! contacts query exc, " + exc);
            return null;
        } catch(Exception e) {
            Log.e(LOG_TAG, "WARNING! contacts query exc, " + e);
            return null;
        }
        
        CallLogResult result = null;

        if(cursor.getCount() < 1) {
            cursor.close();
            result = new CallLogResult(0, calls, 0);
        } else {
            String _tmp_number = null;

            if(calls == null) {
                calls = new HashMap<String, CallLogItem>();
            }

            int _size = cursor.getCount();
            long lc = 0;
            while(cursor.moveToNext()) {
                String new_number = cursor.getString(3);

                // The substitute value only feeds the grouping comparison; the item built below
                // still gets the raw column value.
                if(new_number == null) {
                    new_number = "-2";
                }

                // Rows are sorted by number, so in distinct mode only the first row of each number is taken
                if(_tmp_number == null || new_number.compareTo(_tmp_number) != 0 || !distinct) {
                    _tmp_number = new_number;

                    CallLogItem _cv = cursorToCallLogItem(context, cursor);

                    // Skipped rows are never newer than their group's first row, so this still
                    // ends as the newest date overall.
                    if(lc < _cv.getDate()) {
                        lc = _cv.getDate();
                    }

                    if(distinct) {
                        // compareTo puts later dates first and returns -1 against null, so the
                        // item is stored when its number has no entry yet or the stored call is
                        // older. With a stored date of 500, a new date of 700 replaces it and a
                        // new date of 300 does not.
                        if(_cv.compareTo(calls.get(_cv.getNumber())) < 0) {
                            calls.put(_cv.getNumber(), _cv);
                        }
                    } else {
                        // Keyed by the date as a string, so of two calls with the same date only
                        // the one read later stays.
                        calls.put(Long.toString(_cv.getDate()), _cv);
                    }
                }
            }

            cursor.close();

            // With rows B at 9, B at 5 and A at 7 in distinct mode, calls holds B at 9 and A at 7,
            // fetched is 3 and lastCall is 9.
            result = new CallLogResult(_size, calls, lc);
        }

        return result;
    }

    private static CallLogItem cursorToCallLogItem(Context context, Cursor cursor) {
        CallLogItem _tmpCv = new CallLogItem();
        _tmpCv.setType(cursor.getInt(0));
        _tmpCv.setDate(cursor.getLong(1));
        _tmpCv.setDuration(cursor.getLong(2));
        _tmpCv.setNumber(cursor.getString(3));

        return _tmpCv;
    }

    /**
     * Mutates and returns the same item, unchanged for an empty number, a failed query or no
     * match. On a match the first row supplies the lookup key and number, and the old number is
     * kept as an alias if the two strings differ. For example, 123456 matched to a contact stored
     * as 12 34 56 ends as 12 34 56 with alias 123456.
     */
    public static CallLogItem lookup(Context context, CallLogItem callLogItem) {
        if(callLogItem.getNumber() == null || callLogItem.getNumber().length() < 1) {
            return callLogItem;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(callLogItem.getNumber()));

        String[] _select = new String[] {
                ContactsContract.PhoneLookup.LOOKUP_KEY,
                ContactsContract.PhoneLookup.NUMBER
        };

        Cursor lookupNum = null;

        try {
            lookupNum = context.getContentResolver()
                    .query(uri, _select, null, null, null);
        } catch (Exception exc) {
            Log.e(LOG_TAG, "WARNING! lookup query exc, " + exc);
            return callLogItem;
        }

        if(lookupNum != null) {
            if(lookupNum.moveToNext()) {
                callLogItem.setLookupKey(lookupNum.getString(0));

                String numberAlias = callLogItem.getNumber();

                String number = lookupNum.getString(1);
                callLogItem.setNumber(number);
                if(number.compareTo(numberAlias) != 0) {
                    callLogItem.addPhoneNumberAlias(numberAlias);
                }
            }

            if(lookupNum != null) {
                lookupNum.close();
            }
        }

        return callLogItem;
    }

    /**
     * Removes rows whose date equals the value exactly, and returns true when at least one row was
     * removed.
     */
    public static boolean delete(Context context, long date) {
        ContactsService.setCachedCalls(null);
        int deleted =
                context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                        String.format("%s = ?", CallLog.Calls.DATE),
                        new String[]{Long.toString(date)});

        return deleted > 0;
    }

    public static boolean delete(Context context, Long... dates) {
        // Adds one "date = ?" test per date, joined with OR and in step with the argument array,
        // so three dates give "date = ? OR date = ? OR date = ?".
        StringBuilder where = new StringBuilder(CallLog.Calls.DATE).append(" = ?");
        String[] datesStrings = new String[dates.length];
        int i = 0;

        for(long date : dates) {
            if(i > 0) {
                where.append(" OR ").append(CallLog.Calls.DATE).append(" = ?");
            }

            datesStrings[i++] = String.valueOf(date);
        }

        ContactsService.setCachedCalls(null);
        int deleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                where.toString(), datesStrings);

        return deleted > 0;
    }

    /**
     * Matches the stored number exactly after stripSeparators, so "12-34 56" finds rows stored as
     * "123456".
     */
    public static boolean delete(Context context, String number) {
        ContactsService.setCachedCalls(null);
        int deleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                String.format("%s = ?", CallLog.Calls.NUMBER),
                new String[]{PhoneNumberUtils.stripSeparators(number)});

        return deleted > 0;
    }

    public static boolean delete(Context context, String... numbers) {
        StringBuilder where = new StringBuilder(CallLog.Calls.NUMBER).append(" = ?");
        String[] numbersStripped = new String[numbers.length];
        int i = 0;

        for(String number : numbers) {
            if(i > 0) {
                where.append(" OR ").append(CallLog.Calls.NUMBER).append(" = ?");
            }

            numbersStripped[i++] = PhoneNumberUtils.stripSeparators(number);
        }

        ContactsService.setCachedCalls(null);
        int deleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                where.toString(),
                numbersStripped);

        return deleted > 0;
    }
}
