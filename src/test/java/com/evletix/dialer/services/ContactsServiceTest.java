/*
 * Checks ContactsService's merged list of contacts and call-log numbers, its reloads, its
 * missed-call handling and its older list API. setUp seeds four contacts and three calls, runs
 * AsyncTasks inline, and starts a load without cache. start drains the main looper so each
 * command's result is in the static cached list before a test reads it. Every command in a test
 * goes to the same service object, so earlier loads and observer settings carry over to later
 * ones.
 */
package com.evletix.dialer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;

import com.evletix.dialer.classes.Call;
import com.evletix.dialer.data.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class ContactsServiceTest {
    private final long mNow = System.currentTimeMillis();
    private ContactsService mService;

    @Before
    public void setUp() {
        Device.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContactsService.clearCache();
        Device.addContact("Alice Smith", true, "555-1000");
        Device.addContact("Bob Jones", false, "555-2000");
        Device.addContact("Carl Young", false, "555-3000");
        // No Phone has no number and never appears in the loaded list.
        Device.addContact("No Phone", false);
        Device.addCall("5552000", mNow - 1000, 60, Calls.INCOMING_TYPE, false);
        // 777 matches no contact, and the -2 call is the one listed as Unknown. Both are new
        // missed calls.
        Device.addCall("777", mNow - 500, 0, Calls.MISSED_TYPE, true);
        Device.addCall("-2", mNow - 100, 0, Calls.MISSED_TYPE, true);
        mService = Robolectric.buildService(ContactsService.class).create().get();
        start(ContactsService.LOAD_CONTACTS_WITHOUT_CACHE);
    }

    private void start(String action) {
        mService.onStartCommand(new Intent(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(List<Contact> contacts) {
        List<String> names = new ArrayList<String>();
        for (Contact contact : contacts) {
            names.add(contact.toString());
        }
        return names;
    }

    @Test
    public void loadsContactsAndCallLogNumbersFavouritesFirstThenByLastCall() {
        List<Contact> list = ContactsService.getCachedList();
        // Favourite Alice comes first. The rest follow the latest call: the -2 call at mNow-100 as
        // Unknown, 777 at mNow-500, Bob at mNow-1000, and then Carl, who has no call.
        assertEquals(List.of("Alice Smith", "Unknown", "777", "Bob Jones", "Carl Young"), names(list));
        assertTrue(list.get(0).isFavorite());
        assertTrue(list.get(1).isUnknown());
        // Bob's entry carries his 60-second call, matched from 5552000 to his stored 555-2000.
        assertEquals(60, list.get(3).getLastCall().getDuration());
        assertEquals("555-2000", list.get(3).getPhoneNumbers().get(0).getNumber());
    }

    @Test
    public void callLogChangeReloadsAndTellsListeners() {
        int[] changes = {0};
        // A one-element array lets the lambda count how often the listener is called.
        mService.registerListener(() -> changes[0]++);
        // The new call changes the call log. After the looper drains, the listener is called once,
        // and Carl's call at mNow puts him right after favourite Alice.
        Device.addCall("5553000", mNow, 30, Calls.OUTGOING_TYPE, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        assertEquals("Carl Young", ContactsService.getCachedList().get(1).toString());
    }

    @Test
    public void missedCallsAreMarkedSeen() {
        // UPDATE_MISSED_CALLS clears the new flag, so no call-log row keeps NEW = 1.
        start(ContactsService.UPDATE_MISSED_CALLS);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Calls.CONTENT_URI, null, Calls.NEW + " = 1", null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void olderScreensGetTheSameLoadAndTheWholeCallLog() {
        // The older API gives classes.Contact objects in the same order. The 777 entry has id 0
        // and the name (Unknown number), and favorite is an int.
        List<com.evletix.dialer.classes.Contact> list = mService.getContactList();
        assertEquals(5, list.size());
        assertEquals("(Unknown number)", list.get(2).name);
        assertEquals(0, list.get(2).id);
        assertEquals("777", list.get(2).phoneNumbers.get(0).cleanNumber);
        assertEquals(1, list.get(0).favorite);
        assertEquals("5552000", list.get(3).phoneNumbers.get(0).cleanNumber);
        assertEquals(60, list.get(3).lastCall.duration);

        // The full call log holds all three seeded calls, including the 777 and -2 ones.
        List<Call> calls = mService.getFullCallLog();
        assertEquals(3, calls.size());

        List<String> events = new ArrayList<String>();
        mService.setContactsChangedListener(new ContactsService.ContactsChangedListener() {
            public void onUpdatingContacts() {
                events.add("updating");
            }

            public void onUpdatedConacts(List<com.evletix.dialer.classes.Contact> contactList) {
                events.add("updated " + contactList.size());
            }
        });
        // updateContacts reports updating first and then, once the looper drains, the updated list
        // of 5.
        mService.updateContacts();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("updating", "updated 5"), events);
    }

    /**
     * A cached load that also unregisters the data observers, so provider changes start no reload
     * until a later command turns the observers back on.
     */
    private Intent quietLoad() {
        return new Intent(ContactsService.LOAD_CONTACTS_WITH_CACHE)
                .putExtra(ContactsService.DATA_OBSERVERS, ContactsService.UNREGISTER_DATA_OBSERVERS);
    }

    @Test
    public void switchingToBasicContactDataRebuildsTheListWithoutNewCalls() {
        // With the observers off, Dora is added unnoticed. The basicContactData switch is what
        // makes the second cached load include her rather than reuse the old list.
        mService.onStartCommand(quietLoad(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Device.addContact("Dora Ames", false, "555-4000");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("basicContactData", true).commit();
        mService.onStartCommand(quietLoad(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names(ContactsService.getCachedList()).contains("Dora Ames"));
    }

    @Test
    public void aRequestToWatchArrivingDuringALoadStillTurnsTheObserversOn() {
        // The first load is still running (its result not yet handed back) when the second comes.
        mService.onStartCommand(quietLoad(), 0, 1);
        // The second command, a plain cached load, turns the observers back on. The call added at
        // mNow then triggers a reload that moves Carl to second place.
        mService.onStartCommand(new Intent(ContactsService.LOAD_CONTACTS_WITH_CACHE), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Device.addCall("5553000", mNow, 30, Calls.OUTGOING_TYPE, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Carl Young", ContactsService.getCachedList().get(1).toString());
    }
}
