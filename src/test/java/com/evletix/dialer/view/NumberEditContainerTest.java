/*
 * Checks where NumberEditContainer's slides end: a hide turned back at once ends VISIBLE and not
 * hidden, while a hide left alone ends GONE with isHidden true.
 */
package com.evletix.dialer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberEditContainerTest {

    @Test
    public void aHideTurnedBackLeavesTheFieldShown() {
        NumberEditContainer container = new NumberEditContainer(RuntimeEnvironment.getApplication());
        assertFalse(container.isHidden());
        container.slideDown();
        container.slideUp();
        // Idling the main looper for a second lets the animations run to their end before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertFalse(container.isHidden());

        container.slideDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(container.isHidden());
    }
}
