/*
 * Builds the list of accounts a contacts filter can offer: a phone entry first, then each distinct
 * account name found among raw contacts. It also decides, for any account name, whether the saved
 * filter preference lets it through. The comparator orders that list for display.
 */
package com.evletix.dialer.classes;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;

import com.evletix.dialer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The accounts that hold contacts, plus the phone itself for contacts in no account. Each is
 * enabled unless the "enabled_accounts" preference, "all" or names joined with ";", leaves it
 * out.
 */
public class Accounts {

    public static class Account {
        private final String mName;
        private final String mType;
        private boolean mEnabled;

        Account(String name, String type, boolean enabled) {
            mName = name;
            mType = type;
            mEnabled = enabled;
        }

        public String getName() {
            return mName;
        }

        /**
         * Gives the account type, the same value as getType.
         */
        public String getDescription() {
            return mType;
        }

        public String getType() {
            return mType;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }
    }

    /** The phone first, then the others by name. */
    public static class AccountComparator implements Comparator<Account> {
        @Override
        public int compare(Account a, Account b) {
            // Two accounts of one type, or two that are both not the phone entry, sort by name
            // ignoring case. Otherwise the phone entry goes first, so comparing it with an account
            // named "Work" returns -1.
            if (a.getType().equals(b.getType()) || !(isPhone(a) || isPhone(b))) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
            return isPhone(a) ? -1 : 1;
        }

        private static boolean isPhone(Account account) {
            // Only the phone entry is built with its name equal to its type.
            return account.getName().equals(account.getType());
        }
    }

    public static List<Account> getAccountsNames(Activity activity) {
        String phone = activity.getString(R.string.account_phone);
        List<Account> accounts = new ArrayList<Account>();
        accounts.add(new Account(phone, phone, isEnabled(activity, phone)));
        // Only rows that name an account are read; contacts without one are covered by the phone
        // entry added above.
        Cursor cursor = activity.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
                RawContacts.ACCOUNT_NAME + " IS NOT NULL", null, null);
        if (cursor != null) {
            List<String> seen = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // An account has a row per raw contact, so names already seen are skipped; the
                // type kept is the one on the first row with that name.
                if (!seen.contains(name)) {
                    seen.add(name);
                    accounts.add(new Account(name, cursor.getString(1), isEnabled(activity, name)));
                }
            }
            cursor.close();
        }
        return accounts;
    }

    /** Whether contacts of the named account are shown, by the "enabled_accounts" preference. */
    public static boolean isEnabled(Context context, String accountName) {
        String enabled = PreferenceManager.getDefaultSharedPreferences(context).getString("enabled_accounts", "all");
        // Matches whole names exactly and case-sensitively: with "Phone;Work" stored, Work is
        // enabled and work is not.
        return enabled.equals("all") || Arrays.asList(enabled.split(";")).contains(accountName);
    }
}
