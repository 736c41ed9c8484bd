/*
 * Robolectric tests for the per-contact and full call-history screens, run on a stub device seeded
 * with one contact and four calls. Three of the calls are Bob's (incoming 5 minutes ago, missed 10
 * minutes ago, outgoing 26 hours ago) and one is a missed call from 777. The tests check title
 * counts, day headers, the type toggles, deleting by long press and by swipe, and drawing on an
 * xhdpi screen. The helpers count call-log rows, synthesise touch gestures and read rendered
 * pixels. DialerTest reuses assertRowShowsHighlightAndSwipeIcon for its own rows.
 */
package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.views.CallHistoryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Consumer;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * This is fixed once per test instance, so every call time in setUp is an offset from the same
     * moment. The 26-hour offset puts the outgoing call on an earlier day than the two recent
     * calls.
     */
    private final long mNow = System.currentTimeMillis();

    @Before
    public void setUp() {
        Device.install();
        Device.addContact("Bob Jones", false, "555-2000");
        Device.addCall("5552000", mNow - 5 * 60000, 65, Calls.INCOMING_TYPE, false);
        Device.addCall("5552000", mNow - 10 * 60000, 0, Calls.MISSED_TYPE, false);
        Device.addCall("5552000", mNow - 26 * 3600000L, 20, Calls.OUTGOING_TYPE, false);
        Device.addCall("777", mNow - 60000, 0, Calls.MISSED_TYPE, false);
    }

    /**
     * Counts every row in the call log, not just Bob's, so it starts at 4 after setUp.
     */
    private static int callCount() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Calls.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static CallHistory bobsHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallHistory.class)
                .putExtra("contactName", "Bob Jones")
                .putExtra("numberList", new String[]{"5552000"});
        // The extras name the contact and the numbers whose calls the activity lists; setup() runs
        // it through to resumed.
        return Robolectric.buildActivity(CallHistory.class, intent).setup().get();
    }

    @Test
    public void contactHistoryGroupsByDayFiltersByTypeAndDeletes() {
        CallHistory activity = bobsHistory();
        TextView title = activity.findViewById(R.id.NameTextLog);
        // Three of the four seeded calls match 5552000, and the 777 call is left out.
        assertEquals("Bob Jones (3)", title.getText().toString());
        // Two day headers above the three calls.
        assertEquals(5, activity.callAdapter.getCount());

        // Turning off the incoming toggle hides the one incoming call, so the title drops to 2.
        // The second click turns it back on.
        activity.findViewById(R.id.toggleIncoming).performClick();
        assertEquals("Bob Jones (2)", title.getText().toString());
        activity.findViewById(R.id.toggleIncoming).performClick();

        ListView list = activity.findViewById(R.id.callLogList);
        // Position 0 is the first day header, so position 1 is the first call under it. Item 0 of
        // the dialog deletes that call, taking the log from 4 rows to 3 and the title to (2).
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, callCount());
        assertEquals("Bob Jones (2)", title.getText().toString());
    }

    @Test
    public void fullHistoryListsTheWholeCallLog() {
        ContactsService.clearCache();
        Robolectric.buildService(ContactsService.class).create();
        FullCallHistory activity = Robolectric.buildActivity(FullCallHistory.class).setup().get();
        // Lets the work posted to the main looper during loading finish before the adapter is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.callLogList);
        // The full log shows one row per call with no headers, so all 4 calls give 4 rows.
        assertEquals(4, list.getAdapter().getCount());

        // Trace: hiding missed calls leaves 2 (incoming and outgoing), hiding outgoing as well
        // leaves 1, and showing missed again gives 1 + 2 = 3.
        activity.findViewById(R.id.toggleMissed).performClick();
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.toggleOutgoing).performClick();
        assertEquals(1, list.getAdapter().getCount());
        activity.findViewById(R.id.toggleMissed).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    /**
     * The index is converted from an adapter position to a child index. The drag starts at x=10 at
     * the row's vertical middle and goes right almost to the list's edge in four events 50 ms
     * apart.
     */
    private static void swipe(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
    }

    @Test
    public void swipeRemovesACallButNotADayHeader() {
        CallHistory activity = bobsHistory();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.callLogList);

        // Position 0 is a day header, so the swipe must open no dialog.
        swipe(list, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Swiping the first call and confirming deletes it. The adapter goes from 5 to 4 rows:
        // both headers stay, because each day still holds a call.
        swipe(list, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, callCount());
        assertEquals(4, activity.callAdapter.getCount());

        // A vertical drag that drifts sideways afterwards asks nothing.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // The finger first moves 40 px down, then drifts across. assertSame shows no new dialog
        // replaced the one from the earlier swipe.
        View row = list.getChildAt(1);
        float y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y + 40, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y + 45, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() - 5, y + 45, 0));
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Renders the view into an offscreen ARGB_8888 bitmap of its own size and returns the colour
     * at (x, y). 0 there means fully transparent.
     */
    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** On a dense screen: the selected colour fills the row, and a left swipe shows its whole icon. */
    static void assertRowShowsHighlightAndSwipeIcon(View row, Consumer<Float> move) {
        // The pixel 2 px above the bottom edge at mid-width must be transparent while unselected
        // and coloured once selected. After a move of -w/3 to the left, a pixel 80 px in from the
        // right edge must be drawn.
        int w = row.getWidth();
        assertEquals(0, pixel(row, w / 2, row.getHeight() - 2));
        row.setSelected(true);
        assertNotEquals(0, pixel(row, w / 2, row.getHeight() - 2));
        row.setSelected(false);
        move.accept(-w / 3f);
        assertNotEquals(0, pixel(row, w - 80, 20));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsAndHeadersKeepTheirSizesOnADenseScreen() {
        CallHistory activity = bobsHistory();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.callLogList);
        // 12sp at density 2.
        assertEquals(24f, ((TextView) list.getChildAt(0)).getTextSize(), 0.5f);

        // Child 1 is a call row, and its move method feeds the swipe offset to the shared check.
        CallHistoryView row = (CallHistoryView) list.getChildAt(1);
        assertRowShowsHighlightAndSwipeIcon(row, row::move);
    }
}
