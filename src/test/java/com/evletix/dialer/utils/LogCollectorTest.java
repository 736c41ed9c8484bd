/*
 * Runs LogCollector under Robolectric, where the test expects no crash to be found, and checks
 * that sendLog starts a chooser wrapping an ACTION_SEND email.
 */
package com.evletix.dialer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {

    @Test
    public void withoutASystemLogNoCrashIsSeenAndTheReportGoesByEmail() {
        Application app = RuntimeEnvironment.getApplication();
        LogCollector collector = new LogCollector(app, 0);
        assertFalse(collector.hasForceCloseHappened());

        // The body is only the preface, so nothing from a log is appended here, and the address
        // arrives as a one-element EXTRA_EMAIL array.
        collector.sendLog("developer@mail.example", "Error Log", "preface");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"developer@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("preface", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
