/*
 * Checks how DialerLoader binds to ContactsService. One test serves a real binder and waits for
 * the loaded list to be delivered. The other resets before any connection and expects the binding
 * to be released. The loader is driven directly through registerListener, startLoading and reset,
 * with no LoaderManager.
 */
package com.evletix.dialer.loaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.services.ContactsService;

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
public class DialerLoaderTest {

    @Test
    public void bindsTheServiceAndDeliversTheLoadedList() throws InterruptedException {
        Device.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContactsService.clearCache();
        Device.addContact("Alice Smith", false, "555-1000");
        Application app = RuntimeEnvironment.getApplication();
        ContactsService service = Robolectric.buildService(ContactsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ContactsService.class), service.onBind(null));

        List<List<Contact>> delivered = new ArrayList<List<Contact>>();
        DialerLoader loader = new DialerLoader(app);
        // Null deliveries are skipped, so delivered fills only when a list arrives.
        loader.registerListener(0, (l, data) -> {
            if (data != null) {
                delivered.add(data);
            }
        });
        loader.startLoading();
        // Polls up to 300 times at 10 ms each, about 3 seconds, and stops at the first delivered
        // list. That list's first entry is the only contact added.
        for (int i = 0; i < 300 && delivered.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Alice Smith", delivered.get(0).get(0).toString());
    }

    @Test
    public void aResetBeforeTheServiceConnectsReleasesTheBinding() {
        Application app = RuntimeEnvironment.getApplication();
        DialerLoader loader = new DialerLoader(app);
        loader.startLoading();
        // reset comes straight after startLoading, before the service connects. The one connection
        // made must then be among those unbound.
        loader.reset();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
