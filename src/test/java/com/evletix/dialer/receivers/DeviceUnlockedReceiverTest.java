/*
 * Calls the receiver's onReceive directly with three broadcasts. After each one, it reads from the
 * application shadow the service intent that broadcast started, in order.
 */
package com.evletix.dialer.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evletix.dialer.services.ContactsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUnlockedReceiverTest {

    @Test
    public void callEndAndUnlockStartTheServiceWithTheirActions() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceUnlockedReceiver receiver = new DeviceUnlockedReceiver();

        Intent idle = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        // An idle phone state, as after a call ends, asks for a cached load marked with the
        // AFTER_CALL extra.
        receiver.onReceive(app, idle);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContactsService.LOAD_CONTACTS_WITH_CACHE, started.getAction());
        assertTrue(started.hasExtra(ContactsService.AFTER_CALL));

        Intent ringing = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // A ringing state starts the service without loading and asks it to unregister its data
        // observers.
        receiver.onReceive(app, ringing);
        started = shadowOf(app).getNextStartedService();
        assertEquals(ContactsService.DONT_LOAD_CONTACTS, started.getAction());
        assertEquals(ContactsService.UNREGISTER_DATA_OBSERVERS, started.getIntExtra(ContactsService.DATA_OBSERVERS, -1));

        // A user-present broadcast asks for a fresh load that skips the cache.
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(ContactsService.LOAD_CONTACTS_WITHOUT_CACHE, shadowOf(app).getNextStartedService().getAction());
    }
}
