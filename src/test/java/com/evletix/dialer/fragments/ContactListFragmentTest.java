/*
 * Drives the contact list inside DialerActivity with a bound ContactsService: keypad filtering and
 * calling, dial intents and special codes, row taps, swipes and menus, the options menu, and
 * closing after a call. setUp seeds two contacts and one call, makes AsyncTasks run inline, and
 * hands the activity a real service binder. start then builds the activity and keeps its fragment,
 * list and adapter. Each nextStarted call takes one started intent from the application shadow, so
 * every action is checked before the next one.
 */
package com.evletix.dialer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.ActionMenuItemView;
import com.evletix.dialer.DialerSettings;
import com.evletix.dialer.R;
import com.evletix.dialer.activities.ChangeLogActivity;
import com.evletix.dialer.activities.DialerActivity;
import com.evletix.dialer.adapters.DialerListAdapter;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.view.DialerListItem;
import com.evletix.dialer.view.NumberEdit;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import pl.garbetor.XListView.XListView;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * These are set by start, which each test calls before using them.
     */
    private ActivityController<DialerActivity> mController;
    private DialerActivity mActivity;
    private ContactListFragment mFragment;
    private XListView mList;
    private DialerListAdapter mAdapter;

    @Before
    public void setUp() throws Exception {
        Device.install();
        // AsyncTasks then run on the calling thread, so loads finish in step with the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // clearCache is static, so it runs before each test's seeded data is loaded.
        ContactsService.clearCache();
        long now = System.currentTimeMillis();
        Device.addContact("Alice Smith", true, "555-1000");
        Device.addContact("Bob Jones", false, "555-2000", "555-2001");
        // One incoming call to 5552000, made a minute ago and lasting 65 seconds.
        Device.addCall("5552000", now - 60000, 65, Calls.INCOMING_TYPE, false);
        ContactsService service = Robolectric.buildService(ContactsService.class).create().get();
        // When the activity binds to ContactsService, it receives this service's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, ContactsService.class), service.onBind(null));
    }

    private void start(Intent intent) throws Exception {
        mController = Robolectric.buildActivity(DialerActivity.class, intent).setup();
        mActivity = mController.get();
        mFragment = (ContactListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        mList = mFragment.getListView();
        mAdapter = (DialerListAdapter) mList.getAdapter();
        settle();
    }

    /**
     * Idles the main looper 40 times with 10 ms sleeps in between, about 400 ms in all, so work
     * posted from other threads can reach the looper. It waits for no condition.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private NumberEdit numberEdit() {
        return (NumberEdit) mActivity.findViewById(R.id.number_edit);
    }

    private void tap(int id) throws Exception {
        mActivity.findViewById(id).performClick();
        settle();
    }

    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Returns the adapter position of the Contact whose toString equals name, or -1 when the
     * filter has hidden it. Rows that are not Contacts are skipped.
     */
    private int rowOf(String name) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i) instanceof Contact && mAdapter.getItem(i).toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only the direct children of menuView for the ActionMenuItemView with the matching
     * item id. A missing item fails the test.
     */
    private static void clickItem(View menuView, int itemId) {
        ViewGroup group = (ViewGroup) menuView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ActionMenuItemView && ((ActionMenuItemView) child).getItemData().getItemId() == itemId) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void keypadFiltersByNameDigitsAndNumberAndCallsTheTypedNumber() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(rowOf("Alice Smith") >= 0 && rowOf("Bob Jones") >= 0);

        // B is on key 2 and o on key 6, so 26 matches the start of Bob. Alice begins 25 and is
        // filtered out.
        tap(R.id.keypad_btn_2);
        tap(R.id.keypad_btn_6);
        assertEquals("26", numberEdit().getText().toString());
        assertEquals(-1, rowOf("Alice Smith"));
        assertEquals(Contact.MATCH_NAME, ((Contact) mAdapter.getItem(rowOf("Bob Jones"))).getMatchMode());

        // A click on clear_filter removes the last digit, and a long click empties the field,
        // which is settled before the check.
        mActivity.findViewById(R.id.clear_filter).performClick();
        assertEquals("2", numberEdit().getText().toString());
        mActivity.findViewById(R.id.clear_filter).performLongClick();
        settle();
        assertEquals("", numberEdit().getText().toString());

        // Typing 100 matches Alice through her number 555-1000, so her match mode becomes phone
        // number.
        for (int id : new int[]{R.id.keypad_btn_1, R.id.keypad_btn_0, R.id.keypad_btn_0}) {
            tap(id);
        }
        assertEquals(Contact.MATCH_PHONE_NUMBER, ((Contact) mAdapter.getItem(rowOf("Alice Smith"))).getMatchMode());
        // A long press on 0 appends a plus, giving 100+.
        mActivity.findViewById(R.id.keypad_btn_0).performLongClick();
        assertEquals("100+", numberEdit().getText().toString());

        // The plus is percent-encoded as %2B in the tel URI.
        tap(R.id.keypad_call);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:100%2B", call.getData().toString());
    }

    @Test
    public void callButtonCallsTheFirstFoundContactWhenSet() throws Exception {
        // With callFound set, the call button dials the first contact found instead of the typed
        // digits. Here 26 finds Bob, so his first number, 555-2000, is called.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("callFound", true).commit();
        start(new Intent(Intent.ACTION_MAIN));
        tap(R.id.keypad_btn_2);
        tap(R.id.keypad_btn_6);
        tap(R.id.keypad_call);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("555-2000", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void dialDataFillsTheNumberAndSpecialCodesArePassedOn() throws Exception {
        // The tel data of a dial intent becomes the field's starting text.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555")));
        assertEquals("555", numberEdit().getText().toString());

        // The special code *#06# empties the field and opens a dialog titled with the imei string.
        numberEdit().setText("*#06#");
        settle();
        assertEquals("", numberEdit().getText().toString());
        assertEquals(mActivity.getString(R.string.imei), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void rowActionsFollowTheirSettings() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        int bob = rowOf("Bob Jones");
        // A tap calls by default, once the time for a second tap has passed.
        mList.performItemClick(mList.getChildAt(bob - mList.getFirstVisiblePosition()), bob, bob);
        // No call starts at the moment of the click. One second of looper time lets the delayed
        // call through.
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(Intent.ACTION_CALL, nextStarted().getAction());

        // The quick-action menu's history item opens CallHistory with the contact's numbers.
        clickItem(mAdapter.getQuickActionView(bob, null, mList), R.id.action_call_history);
        Intent history = nextStarted();
        assertEquals("Bob Jones", history.getStringExtra("contactName"));
        // Bob's numbers arrive without their dashes, in the order they were added.
        assertEquals(java.util.List.of("5552000", "5552001"), java.util.Arrays.asList(history.getStringArrayExtra("numberList")));

        // The left swipe menu sends a message.
        clickItem(mAdapter.getSwipeLeftView(bob, null, mList), R.id.action_message);
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

        // A long press selects the row for the contextual action bar.
        mFragment.onItemLongClick(mList, null, bob, bob);
        assertEquals("Bob Jones", mAdapter.getSelectedContact().toString());
    }

    @Test
    public void optionsMenuAndUpdateToastAndCloseAfterCall() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("closeAfterCall", true).commit();
        start(new Intent(Intent.ACTION_MAIN));
        // The first start after an update shows a toast whose button opens the change log.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View toast = mActivity.findViewById(android.R.id.content);
        // The toast is taken as the last child of the content view, and its second child as the
        // button.
        ViewGroup bar = (ViewGroup) ((ViewGroup) toast).getChildAt(((ViewGroup) toast).getChildCount() - 1);
        bar.getChildAt(1).performClick();
        assertEquals(ChangeLogActivity.class.getName(), nextStarted().getComponent().getClassName());

        mFragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_quick_dial));
        // The quick-dial item starts no activity in this setup.
        assertNull(nextStarted());
        mFragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(DialerSettings.class.getName(), nextStarted().getComponent().getClassName());

        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("number", "600700"));
        // Paste puts the clipboard's plain text into the number field.
        mFragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_paste_number));
        settle();
        assertEquals("600700", numberEdit().getText().toString());

        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and then back to idle counts as a finished call, and with closeAfterCall
        // set the activity finishes.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(mActivity.isFinishing());
        mController.pause().stop().destroy();
        // After destroy, the telephony shadow's private map of phone-state registrations must be
        // empty, so the activity's listener is gone.
        Map<?, ?> listening = ReflectionHelpers.getField(shadowOf(tm), "phoneStateRegistrations");
        assertTrue(listening.isEmpty());
    }

    /**
     * Renders a view at its laid-out size into a new ARGB_8888 bitmap.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsDrawTheSameAfterTheSharedPaintsAreRebuilt() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        View row = mList.getChildAt(rowOf("Bob Jones") - mList.getFirstVisiblePosition());
        Bitmap before = draw(row);
        // Under native graphics, draw yields real pixels. After the shared paints are dropped, the
        // row must redraw pixel for pixel the same.
        DialerListItem.clearCache();
        assertTrue(before.sameAs(draw(row)));
    }

    /** Touches the row at position, moving by dx before lifting; a long hold presses long. */
    private void touchRow(int position, float dx, boolean hold) throws Exception {
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        // The touch lands at the middle of the list's width and the row's vertical centre.
        float x = mList.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves spread dx evenly, each after 16 ms, or after 250 ms when holding, so a hold
        // lasts a full second before the lift.
        for (int step = 1; step <= 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 250 : 16));
            mList.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        // A second of idle after the lift lets delayed tap handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aRowThatSlidBackTakesItsOwnTapAndLongPress() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        int alice = rowOf("Alice Smith");
        // A fifth of the width is too short a swipe to open the menu. The row slides back, and the
        // next still tap calls Alice.
        touchRow(alice, -mList.getWidth() / 5f, false);
        touchRow(alice, 0, false);
        assertEquals(Intent.ACTION_CALL, nextStarted().getAction());

        // A full swipe still opens the menu, whose button sends a message.
        touchRow(alice, -mList.getWidth() * 0.45f, false);
        touchRow(alice, 0, false);
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

        // After another short slide-back, a held touch selects Alice as a long press would.
        touchRow(alice, -mList.getWidth() / 5f, false);
        touchRow(alice, 0, true);
        assertEquals("Alice Smith", mAdapter.getSelectedContact().toString());
    }
}
