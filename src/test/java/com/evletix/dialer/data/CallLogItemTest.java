/*
 * Checks CallLogItem's derived display values: the icon picked from call type and duration, the
 * date label, and the duration text.
 */
package com.evletix.dialer.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evletix.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogItemTest {

    @Test
    public void iconFollowsCallTypeAndDuration() {
        CallLogItem item = new CallLogItem();
        // Type 2 is the call log's outgoing type and 3 its missed type. An outgoing call with zero
        // duration gets the outgoing-missed icon, and with 125 seconds the plain outgoing icon.
        item.setType(2);
        item.setDuration(0);
        assertEquals(R.drawable.ic_call_outgoing_missed, item.getIconRes());
        item.setDuration(125);
        assertEquals(R.drawable.ic_call_outgoing, item.getIconRes());
        item.setType(3);
        assertEquals(R.drawable.ic_call_missed, item.getIconRes());
    }

    @Test
    public void todaysCallShowsTodayAndItsDuration() {
        Context context = RuntimeEnvironment.getApplication();
        CallLogItem item = new CallLogItem();
        item.setDate(System.currentTimeMillis());
        item.setDuration(125);
        item.setupDisplayDateTime(context);
        assertEquals("Today", item.getDisplayDate());
        // 125 seconds is 2 minutes and 5 seconds, hence 2m 5s. The date label is read only after
        // setupDisplayDateTime has run with a context.
        assertEquals("2m 5s", item.durationToString());
    }
}
