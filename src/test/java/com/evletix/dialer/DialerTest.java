/*
 * Robolectric tests for the Dialer activity, run with four stub contacts (Bea has two numbers) and
 * two calls to Bob's number. AsyncTasks run inline, and binding to ContactsService returns the
 * service built here, so the dialer and the tests share one contact list. The tests cover dial
 * intents, keypad filtering and editing, call intents, the trial dialog, menu entries, a special
 * key code, the long-press delete dialog, D-pad calling, sorting while filtered, and row drawing
 * on a dense screen.
 */
package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evletix.dialer.adapters.DialerAdapter;
import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.views.ContactView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ContactsService mService;
    private Dialer mDialer;

    @Before
    public void setUp() {
        Device.install();
        // Makes every AsyncTask run inline on the calling thread, so loading needs no waiting on a
        // worker.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the cache so the service loads this test's contacts rather than ones kept from an
        // earlier test.
        ContactsService.clearCache();
        long now = System.currentTimeMillis();
        Device.addContact("Alice Smith", true, "555-1000");
        Device.addContact("Bob Jones", false, "555-2000");
        Device.addContact("Bea Ng", false, "700-4000", "700-4001");
        Device.addContact("Carl Young", false, "600-3000");
        Device.addCall("5552000", now - 60000, 65, Calls.INCOMING_TYPE, false);
        Device.addCall("5552000", now - 120000, 30, Calls.OUTGOING_TYPE, false);
        mService = Robolectric.buildService(ContactsService.class).create().get();
        // Binding to ContactsService returns this instance's binder, so the dialer uses mService
        // and its contact list.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, ContactsService.class), mService.onBind(null));
    }

    private void start(Intent intent) {
        // Idles after setup so the service binding and the work posted while loading finish before
        // any check.
        mDialer = Robolectric.buildActivity(Dialer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String number() {
        return ((TextView) mDialer.findViewById(R.id.number)).getText().toString();
    }

    private int shown() {
        // Each group of the expandable list is one contact, so this counts the contacts shown.
        return ((ExpandableListView) mDialer.findViewById(R.id.dialerList)).getExpandableListAdapter().getGroupCount();
    }

    private void tap(int id) {
        mDialer.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int calls() {
        Cursor cursor = mApp.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void dialDataFiltersAndKeysTypeDeleteAndCall() {
        // The tel: data fills the number with 555 and filters the list to the two contacts with
        // 555 numbers, Alice and Bob.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555")));
        assertEquals("555", number());
        assertEquals(2, shown());

        // A long press on Back clears the number: the field shows the call-button text and all 4
        // contacts return.
        mDialer.findViewById(R.id.backButton).performLongClick();
        assertEquals(mDialer.getString(R.string.call_button), number());
        assertEquals(4, shown());

        // Typing 2 then 6 leaves one matching contact, and Back removes the last digit.
        tap(R.id.key2);
        tap(R.id.key6);
        assertEquals("26", number());
        assertEquals(1, shown());
        tap(R.id.backButton);
        assertEquals("2", number());
        // A long press on 0 appends a '+'.
        mDialer.findViewById(R.id.key0).performLongClick();
        assertEquals("2+", number());

        // Tapping the number starts ACTION_CALL with the '+' percent-encoded as %2B.
        tap(R.id.number);
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2%2B", call.getData().toString());
    }

    @Test
    public void specialCodeIsHandledAndTheTrialStaysInForce() {
        // The app starts with the trial-expired dialog.
        start(new Intent(Intent.ACTION_DIAL));
        // The install date is long past here, so the trial has expired.
        assertEquals(mDialer.getString(R.string.trial_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The device's own call log answers the call-list intent.
        ResolveInfo callLog = new ResolveInfo();
        callLog.activityInfo = new ActivityInfo();
        callLog.activityInfo.packageName = "com.android.dialer";
        callLog.activityInfo.name = "CallLogActivity";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/calls"), callLog);
        Menu menu = new RoboMenu(mDialer);
        mDialer.onCreateOptionsMenu(menu);
        // The speed-dial menu item is absent, and a long press on 1 starts no activity.
        assertNull(menu.findItem(R.id.MenuSpeedDial));
        mDialer.findViewById(R.id.key1).performLongClick();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // The Settings menu item opens DialerSettings.
        mDialer.onOptionsItemSelected(menu.findItem(R.id.MenuSettings));
        assertEquals(DialerSettings.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // After this key sequence the field is reset to the call-button text, and a dialog titled
        // with the imei string opens.
        for (int id : new int[]{R.id.keyStar, R.id.keyHash, R.id.key0, R.id.key6, R.id.keyHash}) {
            tap(id);
        }
        assertEquals(mDialer.getString(R.string.call_button), number());
        assertEquals(mDialer.getString(R.string.imei), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void longPressDialogDeletesTheLastCallAndAllCalls() {
        start(new Intent(Intent.ACTION_DIAL));
        // Takes Bob's entry from the shared service list, so it is the same object the dialer
        // shows.
        com.evletix.dialer.classes.Contact bob = null;
        for (com.evletix.dialer.classes.Contact contact : mService.getContactList()) {
            if (contact.name.equals("Bob Jones")) {
                bob = contact;
            }
        }
        assertTrue(mDialer.showDialogContactContacted(bob));
        // One number: view, history, call, message, edit, delete last, delete the number's calls.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(1, calls());

        mDialer.showDialogContactContacted(bob);
        // Item 1 opens CallHistory for the contact, carrying the contact's name in the contactName
        // extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent history = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CallHistory.class.getName(), history.getComponent().getClassName());
        assertEquals("Bob Jones", history.getStringExtra("contactName"));

        mDialer.showDialogContactContacted(bob);
        // Item 6 deletes all of the number's calls, taking the log from 1 call to 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals(0, calls());
    }

    /**
     * Selects the flat position, idles so the selection applies, then focuses the list and sends
     * the key down to it.
     */
    private void key(ExpandableListView list, int flatPosition, int keyCode) {
        list.setSelection(flatPosition);
        shadowOf(Looper.getMainLooper()).idle();
        list.requestFocus();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dpadCallsTheSelectedRowWithTheNumberItShows() {
        start(new Intent(Intent.ACTION_DIAL));
        ExpandableListView list = mDialer.findViewById(R.id.dialerList);
        int bob = 0;
        // Walks the groups until it finds Bea's index; the variable is named bob but ends on Bea.
        while (!((com.evletix.dialer.classes.Contact) list.getExpandableListAdapter().getGroup(bob)).name.equals("Bea Ng")) {
            bob++;
        }
        // Once expanded, Bea's group is at flat position bob, her two numbers at bob+1 and bob+2,
        // and the next contact at bob+3. Centre on that row must call its first number.
        list.expandGroup(bob);
        // The row below Bea's two numbers.
        key(list, bob + 3, KeyEvent.KEYCODE_DPAD_CENTER);
        String below = ((com.evletix.dialer.classes.Contact) list.getExpandableListAdapter().getGroup(bob + 1)).phoneNumbers.get(0).number;
        assertEquals("tel:" + below, shadowOf(mApp).getNextStartedActivity().getData().toString());

        // Pressing right on Bea's row makes the number field hold her second number, as the tap on
        // the number then calls 700-4001.
        key(list, bob, KeyEvent.KEYCODE_DPAD_RIGHT);
        tap(R.id.number);
        assertEquals("tel:700-4001", shadowOf(mApp).getNextStartedActivity().getData().toString());
    }

    @Test
    public void sortingWhileFilteredStartsTheNextDigitFromTheWholeList() {
        start(new Intent(Intent.ACTION_DIAL));
        DialerAdapter adapter = (DialerAdapter) ((ExpandableListView) mDialer.findViewById(R.id.dialerList)).getExpandableListAdapter();
        // Filtering on 7 shows 2 contacts before the sorting changes.
        adapter.addFilter("7");
        assertEquals(2, adapter.getGroupCount());
        adapter.setSorting(2);
        adapter.addFilter("5");
        // Alice and Bob have 555 numbers; only Alice was among the contacts matching 7.
        assertEquals(2, adapter.getGroupCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contactRowsShowTheirHighlightAndSwipeIconOnADenseScreen() {
        start(new Intent(Intent.ACTION_DIAL));
        // The first child is a contact row, checked with the same highlight-and-swipe assertion as
        // the call-history rows.
        ContactView row = (ContactView) ((ExpandableListView) mDialer.findViewById(R.id.dialerList)).getChildAt(0);
        CallHistoryTest.assertRowShowsHighlightAndSwipeIcon(row, row::move);
    }
}
