/*
 * Commands arrive through onStartCommand and through content-observer callbacks, and each one can
 * start a LoadContactsTask. That task runs loadContacts off the main thread, then, back on the
 * main thread, notifies listeners, may re-register observers and hands the converted list to the
 * older screens. loadContacts merges contacts from ContactsCollector with call-log entries from
 * CallLogCRUD, adds entries for numbers no contact owns, sorts the result and reports whether it
 * differs from the previous list. The static caches outlive any single service instance; the
 * contact map and the list are replaced by swapping references while holding the old object's
 * lock, which readers also take. A task that starts while mIsLoading is set does no loading.
 */
package com.evletix.dialer.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.evletix.dialer.R;
import com.evletix.dialer.data.CallLogCRUD;
import com.evletix.dialer.data.CallLogItem;
import com.evletix.dialer.classes.Accounts;
import com.evletix.dialer.classes.Call;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.utilities.BitmapCache;
import com.evletix.dialer.utilities.Log;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utils.ConvertStringToNumber;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Started and bound service. It keeps process-wide static caches of contacts, the
 * number-to-lookup-key map and the call log. LoadContactsTask rebuilds them and tells listeners
 * when the sorted list changes. The older screens get the same list, as classes.Contact, through
 * getContactList and ContactsChangedListener.
 */
public class ContactsService extends Service {
    private static final String LOG_TAG = "ContactsService";
    /**
     * DONT_LOAD_CONTACTS matches neither load branch in onStartCommand, so a start with it only
     * acts on the DATA_OBSERVERS extra.
     */
    public static final String DONT_LOAD_CONTACTS = "dont_load_contacts";
    public static final String LOAD_CONTACTS_WITH_CACHE = "load_contacts_cache";
    public static final String LOAD_CONTACTS_WITHOUT_CACHE = "load_contacts";
    public static final String UPDATE_MISSED_CALLS = "update_missed_calls";
    public static final String DATA_OBSERVERS = "dataObservers";
    public static final String AFTER_CALL = "after_call";
    /**
     * A missing DATA_OBSERVERS extra reads as REGISTER_DATA_OBSERVERS.
     */
    public static final int REGISTER_DATA_OBSERVERS = 0;
    public static final int UNREGISTER_DATA_OBSERVERS = 1;
    /**
     * Contacts are keyed by lookup key. Call-log entries that belong to no contact are keyed by
     * their raw number.
     */
    private static HashMap<String, Contact> sContacts;
    /**
     * Maps a number string to a lookup key. Only exact string matches hit.
     */
    private static HashMap<String, String> sNumbersHash;
    private static HashMap<String, CallLogItem> sCalls;
    /**
     * Records the basicContactData setting the cached contacts were built with. A mismatch forces
     * a full fetch.
     */
    private static boolean sBasicContact;
    /**
     * Updated only when a call-log result reports a positive lastCall.
     */
    private static long sLastCall;
    /**
     * The sorted list from the last load. The next load compares its own list against this one to
     * decide whether anything changed.
     */
    private static List<Contact> sContactList;
    private ContactsObserver mContactsObserver;
    private CallsObserver mCallsObserver;
    private LocalBinder mBinder;
    private List<OnContactListChangeListener> mListeners = new ArrayList<ContactsService.OnContactListChangeListener>();
    /**
     * Set on the background thread in doInBackground and cleared in onPostExecute.
     */
    private boolean mIsLoading = false;
    /**
     * Stays false until the first start that is not UPDATE_MISSED_CALLS. It decides whether
     * LOAD_CONTACTS_WITHOUT_CACHE may use the cache.
     */
    private boolean mIsStarted = false;
    /**
     * Set by the AFTER_CALL extra. It makes observer-triggered loads and no-cache starts use the
     * cache, and it is cleared only by a load that reports a change.
     */
    private boolean mAfterCall = false;
    /**
     * Null until onCreate and again after onDestroy.
     */
    private static ContactsService sInstance;
    /**
     * Holds a single listener, replaced by each call to setContactsChangedListener.
     */
    private ContactsChangedListener mContactsChangedListener;

    public static ContactsService getInstance() {
        return sInstance;
    }

    /**
     * Returns null before the first load or for an unknown key.
     */
    public static Contact getContact(String lookupKey) {
        if (sContacts == null) {
            return null;
        }
        synchronized (sContacts) {
            return sContacts.get(lookupKey);
        }
    }

    /**
     * Scans every contact and builds its Contacts.CONTENT_URI/<id> form. For example, a contact
     * with id 42 matches only that exact URI, so URIs in any other form never match.
     */
    public static Contact getContact(Uri contactUri) {
        if (contactUri == null || sContacts == null) {
            return null;
        }
        Contact contact;
        synchronized (sContacts) {
            for (Iterator<Contact> iterator = sContacts.values().iterator(); iterator.hasNext();) {
                contact = iterator.next();
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contact.getId()));
                if (contactUri.equals(uri)) {
                    return contact;
                }
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Created on the first bind; every later bind gets the same binder.
        if (mBinder == null) {
            mBinder = new LocalBinder();
        }
        return mBinder;
    }

    /**
     * Gives clients in the same process the service object itself.
     */
    public class LocalBinder extends Binder {
        public ContactsService getService() {
            return ContactsService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Duplicates are not filtered, so a listener registered twice is called twice per change, and
     * one unregister removes only one copy.
     */
    public void registerListener(OnContactListChangeListener listener) {
        Log.i(LOG_TAG, "registerListener: " + listener);
        mListeners.add(listener);
    }

    public void unregisterListener(OnContactListChangeListener listener) {
        Log.i(LOG_TAG, "unregisterListener: " + listener);
        mListeners.remove(listener);
    }

    /**
     * After this, the next load counts as changed because no previous list exists. sBasicContact
     * and sLastCall keep their values, but with sCalls null the next load collects the full call
     * log.
     */
    public static void clearCache() {
        ContactsService.setCachedCalls(null);
        ContactsService.setCachedContacts(null);
        ContactsService.setListCache(null);
        ContactsService.setNumbersHash(null);
    }

    /**
     * Counts call-log rows still flagged as new and clears that flag on all of them. Observers are
     * removed around the write and then registered unconditionally, so this turns them on even if
     * they were off before.
     */
    private void updateMissedCalls() {
        String[] PROJECTION = new String[] { Calls.DATE, Calls.NUMBER, Calls.TYPE, Calls.CACHED_NUMBER_TYPE };
        Cursor cur;
        String SELECTION = Calls.NEW + " == 1 ";
        try {
            cur = getContentResolver().query(Calls.CONTENT_URI, PROJECTION, SELECTION, null, null);
            // A null cursor ends the method quietly.
            if (cur == null) {
                return;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }
        // Only the count is needed, so the cursor is closed before any rows are read.
        int count = cur.getCount();
        cur.close();
        Log.i(LOG_TAG, String.format("New missed calls: %d", count));
        if (count > 0) {
            ContentValues args = new ContentValues();
            args.put(Calls.NEW, 0);
            try {
                unregisterObservers();
                getContentResolver().update(Calls.CONTENT_URI, args, Calls.NEW + "=1", null);
            } catch (SQLiteException sqEx) {
                sqEx.printStackTrace();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            registerObservers();
        }
    }

    /**
     * Returns true when the new sorted list differs from the previous one. With fromCache false,
     * clearCache runs first, so everything is fetched again and the result is always true.
     */
    private boolean loadContacts(boolean fromCache) {
        boolean allowLoadFromCache = fromCache;
        boolean changed = false;
        BitmapCache.loadBitmaps(this);
        if (!allowLoadFromCache) {
            ContactsService.clearCache();
        }
        boolean basic = SettingsManager.getBoolean(this, "basicContactData");
        // getCachedContacts returns a new map holding the same Contact objects. Entries put below
        // go only into this copy, but setLastCall changes objects that readers share.
        HashMap<String, Contact> contactList = fromCache ? ContactsService.getCachedContacts() : null;
        HashMap<String, String> hash = fromCache ? ContactsService.getNumberHash() : null;
        HashMap<String, CallLogItem> calls = fromCache ? ContactsService.getCachedCalls() : null;
        // Example: the cache was built with basic false and the user then turns basicContactData
        // on. Since true is not false, the contacts are fetched again, and allowLoadFromCache
        // becomes false, which skips the early return and the per-contact reset below.
        if (contactList == null || basic != ContactsService.getBasicContact()) {
            allowLoadFromCache = false; // load full contacts when changing this flag
            contactList = basic ? ContactsCollector.getContactsBasic(this) : ContactsCollector
                    .getContacts(this);
            hash = ContactsCollector.getNumberHash();
            // A null result from the collector becomes an empty map, so the put and iteration
            // below still work.
            contactList = contactList != null ? contactList : new HashMap<String, Contact>();
            ContactsService.setCachedContacts(contactList);
            ContactsService.setBasicContact(basic);
            ContactsService.setNumbersHash(hash);
        }
        CallLogCRUD.CallLogResult callLogResult = null;
        // With no cached calls, the whole log is collected; otherwise collect gets the last call
        // time and the cached map.
        if (calls == null) {
            callLogResult = CallLogCRUD.collect(this);
        } else {
            callLogResult = CallLogCRUD.collect(this, ContactsService.getLastCall(), calls);
            // Without new calls nothing changed, unless the contacts were fetched again above.
            if (allowLoadFromCache && callLogResult != null && callLogResult.fetched == 0) {
                // Returning here leaves sCalls, sLastCall and sContactList unchanged, and no
                // listener gets onChanged.
                return false;
            }
        }
        // A null result stores null in sCalls, so the next load collects the full log.
        calls = callLogResult != null ? callLogResult.calls : null;
        if (callLogResult != null && callLogResult.lastCall > 0) {
            ContactsService.setLastCall(callLogResult.lastCall);
        }
        ContactsService.setCachedCalls(calls);
        if (calls != null) {
            // Each call attaches to its contact through the number hash. Otherwise it becomes
            // either an Unknown entry or a contact found by a lookup on that call.
            for (CallLogItem item : calls.values()) {
                String lookupKey = hash.get(item.getNumber());
                Contact contact = lookupKey != null ? contactList.get(lookupKey) : null;
                if (contact != null) {
                    contact.setLastCall(item);
                } else {
                    // Null, empty, whitespace-only and '-'-prefixed numbers become Unknown.
                    // Entries share their number as key, so two calls with an empty number leave
                    // only the Unknown entry put last.
                    if (item.getNumber() == null || item.getNumber().length() <= 0
                            || TextUtils.getTrimmedLength(item.getNumber()) <= 0
                            || item.getNumber().startsWith("-")) {
                        contact = new Contact(item);
                        contact.setDisplayName(getString(R.string.unknown));
                        contact.setUnknown(true);
                        // The map may be the published cache, which readers lock.
                        synchronized (contactList) {
                            contactList.put(item.getNumber(), contact);
                        }
                    } else {
                        // Runs for each call whose exact number string is missing from the hash.
                        // The returned item replaces the loop variable.
                        item = CallLogCRUD.lookup(this, item);
                        contact = item.getLookupKey() != null ? contactList.get(item.getLookupKey())
                                : null;
                        if (contact != null) {
                            contact.setLastCall(item);
                        } else {
                            contact = new Contact(item);
                            synchronized (contactList) {
                                contactList.put(item.getNumber(), contact);
                            }
                        }
                    }
                }
            }
        }

        // Only contacts with at least one phone number reach the list.
        List<Contact> cl = new ArrayList<Contact>();
        for (Contact c : contactList.values()) {
            if (c.getPhoneNumbers().size() == 0) {
                continue;
            }
            // Cached Contact objects are reused, so their display date and match mode are reset;
            // freshly fetched ones are left as the collector built them.
            if (allowLoadFromCache) {
                c.clearDisplayDate();
                c.setMatchMode(Contact.MATCH_NONE);
            }
            c.sortPhoneNumbers();
            cl.add(c);
        }
        Collections.sort(cl);
        // getCachedList also resets display date and match mode on the previous list's contacts as
        // it copies them.
        List<Contact> contacts = getCachedList();
        // The list is unchanged only when the sizes match and compareTo returns 0 at every index.
        // Previous [A,B,C] against new [A,B,C] gives false; against [A,C], or against no previous
        // list, it gives true.
        if (contacts != null && cl.size() == contacts.size()) {
            for (int i = 0, size = cl.size(); i < size; i++) {
                Contact c = cl.get(i);
                if (c.compareTo(contacts.get(i)) != 0) {
                    changed = true;
                    break;
                }
            }
        } else {
            changed = true;
        }
        // The new list is published even when nothing changed.
        ContactsService.setListCache(cl);
        Log.i(LOG_TAG, "contacts changed? " + changed);
        return changed;
    }

    /**
     * Copies the list under its lock and resets each contact's display date and match mode, which
     * changes objects other screens may hold.
     */
    public static List<Contact> getCachedList() {
        if (sContactList == null) {
            return null;
        }
        List<Contact> contacts = new ArrayList<Contact>();
        synchronized (sContactList) {
            for (Contact contact : sContactList) {
                contact.clearDisplayDate();
                contact.setMatchMode(Contact.MATCH_NONE);
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * The swap waits for any reader holding the old list's lock; readers that come later lock the
     * new list.
     */
    public static void setListCache(List<Contact> list) {
        if (sContactList == null) {
            sContactList = list;
        } else {
            synchronized (sContactList) {
                sContactList = list;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a START_STICKY restart can deliver, leaves the action empty, so it
        // starts no load and only sets mIsStarted.
        String action = intent != null ? intent.getAction() : "";
        Log.i(LOG_TAG, "action: " + action);
        boolean register = true;
        // Handled on its own: it neither loads nor changes mIsStarted.
        if (UPDATE_MISSED_CALLS.equals(action)) {
            updateMissedCalls();
        } else {
            // Observers go off at once, and register false keeps the coming load from turning them
            // back on.
            if (intent != null && intent.getIntExtra(DATA_OBSERVERS, REGISTER_DATA_OBSERVERS) == UNREGISTER_DATA_OBSERVERS) {
                Log.i(LOG_TAG, "unregister observers");
                unregisterObservers();
                register = false;
            } else {
                Log.i(LOG_TAG, "register observers");
            }
            if (intent != null && intent.hasExtra(AFTER_CALL)) {
                mAfterCall = true;
            }
            if (LOAD_CONTACTS_WITH_CACHE.equals(action)) {
                new LoadContactsTask().execute(true, register);
            }
            if (LOAD_CONTACTS_WITHOUT_CACHE.equals(action)) {
                // On the first start, with no call flag, this loads without cache; every later
                // start, or any start after a call, uses the cache.
                new LoadContactsTask().execute(
                        mAfterCall ? true : mIsStarted,
                        register);
            }
            mIsStarted = true;
        }
        return START_STICKY;
    }

    /**
     * The single argument loads from cache and never registers observers.
     */
    public void loadContacts() {
        new LoadContactsTask().execute(true);
    }

    private void registerObservers() {
        if (mCallsObserver == null && mContactsObserver == null) {
            mCallsObserver = new CallsObserver();
            mContactsObserver = new ContactsObserver();
            // The true flag also reports changes under sub-URIs of both tables.
            getContentResolver().registerContentObserver(Calls.CONTENT_URI, true, mCallsObserver);
            getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, mContactsObserver);
        }
    }

    private void unregisterObservers() {
        if (mCallsObserver != null || mContactsObserver != null) {
            getContentResolver().unregisterContentObserver(mCallsObserver);
            getContentResolver().unregisterContentObserver(mContactsObserver);
            mContactsObserver = null;
            mCallsObserver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        // The static caches remain in memory after the service is destroyed.
        unregisterObservers();
    }

    /**
     * Copies the map under its lock; the Contact objects are shared, not copied.
     */
    public static HashMap<String, Contact> getCachedContacts() {
        if (sContacts == null) {
            return null;
        }
        HashMap<String, Contact> contacts = new HashMap<String, Contact>();
        synchronized (sContacts) {
            contacts.putAll(sContacts);
        }
        return contacts;
    }

    public static void setCachedContacts(HashMap<String, Contact> contacts) {
        if (sContacts == null) {
            sContacts = contacts;
        } else {
            synchronized (sContacts) {
                sContacts = contacts;
            }
        }
    }

    public static boolean getBasicContact() {
        return sBasicContact;
    }

    public static void setBasicContact(boolean basic) {
        sBasicContact = basic;
    }

    /**
     * Returned directly, unlike getCachedContacts, which returns a copy.
     */
    public static HashMap<String, String> getNumberHash() {
        return sNumbersHash;
    }

    public static void setNumbersHash(HashMap<String, String> hash) {
        sNumbersHash = hash;
    }

    public static HashMap<String, CallLogItem> getCachedCalls() {
        return sCalls;
    }

    public static void setCachedCalls(HashMap<String, CallLogItem> calls) {
        sCalls = calls;
    }

    public static long getLastCall() {
        return sLastCall;
    }

    public static void setLastCall(long lastCall) {
        sLastCall = lastCall;
    }

    private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Outside the after-call state, mAfterCall is false, so each contacts change triggers
            // a full fetch that clears every cache.
            new LoadContactsTask().execute(mAfterCall);
        }
    }

    private class CallsObserver extends ContentObserver {

        public CallsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each call-log change starts a load the same way the contacts observer does.
            new LoadContactsTask().execute(mAfterCall);
        }
    }

    /**
     * Called on the main thread after a load that reports a change.
     */
    public interface OnContactListChangeListener {
        public void onChanged();
    }

    /**
     * The older screens' listener: told when a reload starts and given the list after each load.
     */
    public interface ContactsChangedListener {
        void onUpdatingContacts();

        void onUpdatedConacts(List<com.evletix.dialer.classes.Contact> contactList);
    }

    public void setContactsChangedListener(ContactsChangedListener listener) {
        mContactsChangedListener = listener;
    }

    /**
     * The loaded list for the older screens, or null before the first load, which is then
     * started.
     */
    public List<com.evletix.dialer.classes.Contact> getContactList() {
        // When no list exists yet, this returns null and starts a load. The finished task then
        // passes the list to onUpdatedConacts.
        List<Contact> contacts = getCachedList();
        if (contacts == null) {
            if (!mIsLoading) {
                loadContacts();
            }
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean lastUsedNumber = prefs.getBoolean("showLastUsedNumber", false);
        // Each contact's account; contacts in no account belong to the phone.
        String phone = getString(R.string.account_phone);
        HashMap<Long, String> accounts = new HashMap<Long, String>();
        // Only raw contacts with an account name are read. A contact with several such rows keeps
        // the account of the last row read.
        Cursor raw = getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME}, RawContacts.ACCOUNT_NAME + " IS NOT NULL", null, null);
        if (raw != null) {
            while (raw.moveToNext()) {
                accounts.put(raw.getLong(0), raw.getString(1));
            }
            raw.close();
        }
        List<com.evletix.dialer.classes.Contact> list = new ArrayList<com.evletix.dialer.classes.Contact>();
        for (Contact c : contacts) {
            com.evletix.dialer.classes.Contact contact = new com.evletix.dialer.classes.Contact();
            contact.id = (int) c.getId();
            // Contacts without a lookup key get the parenthesised unknown-number label instead of
            // toString().
            contact.name = c.getLookupKey() != null ? c.toString() : "(" + getString(R.string.unknown_number) + ")";
            contact.nameAsNumber = ConvertStringToNumber.nameToNumber(contact.name);
            contact.favorite = c.isFavorite() ? 1 : 0;
            String account = accounts.get(c.getId());
            contact.enabled = Accounts.isEnabled(this, account != null ? account : phone);
            // Hidden numbers go to hiddenPhoneNumbers, and every alias does too, with the type of
            // its number.
            for (PhoneNumber number : c.getAllPhoneNumbers()) {
                com.evletix.dialer.classes.PhoneNumber old = toOldNumber(number.getNumber(), number.getType());
                old.isPrimary = number.isPrimary() ? 1 : 0;
                (number.isHidden() ? contact.hiddenPhoneNumbers : contact.phoneNumbers).add(old);
                if (number.getNumberAliases() != null) {
                    for (String alias : number.getNumberAliases()) {
                        contact.hiddenPhoneNumbers.add(toOldNumber(alias, number.getType()));
                    }
                }
            }
            // The number shown first: the last used one when that setting is on, else the primary.
            for (int i = 0; i < contact.phoneNumbers.size(); i++) {
                com.evletix.dialer.classes.PhoneNumber number = contact.phoneNumbers.get(i);
                // Later matches overwrite earlier ones, so the last matching index wins; with no
                // match, currentNumber keeps its default. For example, with [home (primary),
                // mobile], the setting on and a last call to mobile, currentNumber becomes 1.
                if (lastUsedNumber && c.getLastCall() != null
                        ? PhoneNumberUtils.compare(number.number, c.getLastCall().getNumber()) : number.isPrimary == 1) {
                    contact.currentNumber = i;
                }
            }
            contact.lastCall = c.getLastCall() != null ? toCall(c.getLastCall()) : null;
            list.add(contact);
        }
        return list;
    }

    /**
     * Reloads for the older screens: onUpdatingContacts now, onUpdatedConacts when done.
     */
    public void updateContacts() {
        // If a load is already running, the new task does no loading and does not report; the
        // running task's onPostExecute delivers onUpdatedConacts.
        if (mContactsChangedListener != null) {
            mContactsChangedListener.onUpdatingContacts();
        }
        loadContacts();
    }

    /**
     * Every call in the call log, one entry per call.
     */
    public List<Call> getFullCallLog() {
        List<Call> calls = new ArrayList<Call>();
        // Reads the log afresh on each call and leaves sCalls alone. HashMap values come in no
        // defined order, so the list has none either.
        CallLogCRUD.CallLogResult result = CallLogCRUD.collect(this, null, null, false);
        if (result != null && result.calls != null) {
            for (CallLogItem item : result.calls.values()) {
                calls.add(toCall(item));
            }
        }
        return calls;
    }

    private static com.evletix.dialer.classes.PhoneNumber toOldNumber(String number, int type) {
        com.evletix.dialer.classes.PhoneNumber old = new com.evletix.dialer.classes.PhoneNumber();
        old.number = number;
        // stripSeparators keeps only dialable characters; for example, "+1 (212) 555-0100" becomes
        // "+12125550100".
        old.cleanNumber = PhoneNumberUtils.stripSeparators(number);
        old.type = type;
        return old;
    }

    private Call toCall(CallLogItem item) {
        Call call = new Call();
        call.type = item.getType();
        call.date = item.getDate();
        call.duration = item.getDuration();
        call.number = toOldNumber(item.getNumber(), item.getNumberType());
        // The display date and time are read below, so they must be set up first.
        item.setupDisplayDateTime(this);
        call.dayHuman = item.getDisplayDate();
        call.timeHuman = item.getDisplayTime();
        call.durationHuman = item.durationToString();
        return call;
    }

    /**
     * Orders the older screens' list. sortingMethod 1: by name; 2: latest call first, then name;
     * 3: favourites first, then name; 4: favourites first, then latest call, then name.
     */
    public static class ContactComparator implements Comparator<com.evletix.dialer.classes.Contact> {
        /**
         * Any value outside 1 to 4 sorts by name only.
         */
        public int sortingMethod = 1;
        private final Collator mCollator = Collator.getInstance();

        public ContactComparator() {
            // At primary strength, differences of case and accent are ignored, so "Émile" and
            // "emile" compare equal.
            mCollator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(com.evletix.dialer.classes.Contact a, com.evletix.dialer.classes.Contact b) {
            if ((sortingMethod == 3 || sortingMethod == 4) && a.favorite != b.favorite) {
                // With favourite values 1 and 0, favourites come first.
                return b.favorite - a.favorite;
            }
            if (sortingMethod == 2 || sortingMethod == 4) {
                // A contact with no call counts as date 0 and therefore sorts after every contact
                // that has calls.
                long dateA = a.lastCall != null ? a.lastCall.date : 0;
                long dateB = b.lastCall != null ? b.lastCall.date : 0;
                if (dateA != dateB) {
                    return dateA > dateB ? -1 : 1;
                }
            }
            return mCollator.compare(a.name, b.name);
        }
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * params[0] is fromCache; the optional params[1] asks for observers to be registered after the
     * load.
     */
    private class LoadContactsTask extends AsyncTask<Boolean, Void, Boolean> {
        private boolean mRegisterObservers = false;
        private boolean mLoaded = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Log.i(LOG_TAG, "start loading, " + mIsLoading);
            // Only the two-argument calls from onStartCommand can turn observers back on, also
            // when the request itself is dropped.
            mRegisterObservers = params.length > 1 ? params[1] : false;
            // A dropped request reports false and leaves mLoaded false.
            if (mIsLoading) {
                return false;
            }
            mIsLoading = true;
            mLoaded = true;
            return loadContacts(params[0]);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mIsLoading = false;
            Log.i(LOG_TAG, "stop loading, " + result);
            if (result) {
                // Cleared only by a load that reports a change, so the cache-using behaviour after
                // a call persists until something actually changes.
                mAfterCall = false;
            }
            if (result && mListeners.size() > 0) {
                for (OnContactListChangeListener listener : mListeners) {
                    Log.i(LOG_TAG, "notify listener: " + listener);
                    listener.onChanged();
                }
            }
            if (mRegisterObservers) {
                registerObservers();
            }
            // Every task that actually loaded pushes the list, whether or not it changed.
            if (mLoaded && mContactsChangedListener != null) {
                mContactsChangedListener.onUpdatedConacts(getContactList());
            }
        }

    }
}
