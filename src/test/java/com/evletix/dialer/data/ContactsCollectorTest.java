/*
 * Loads one contact by its content URI through ContactsCollector.getContact. Two contacts exist,
 * so the returned id must come from the URI rather than from the first row. Bob's home address
 * must reach the map intent whole after 0,0?q=, with the # and what follows it kept in the
 * scheme-specific part instead of being cut off as a URI fragment.
 */
package com.evletix.dialer.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

import com.evletix.dialer.data.collector.ContactsCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class ContactsCollectorTest {

    @Test
    public void aContactOpenedByItsUriKeepsItsIdAndSendsItsWholeAddressToTheMap() {
        Device.install();
        Device.addContact("Alice Smith", false, "555-1000", "555-1001");
        long bob = Device.addContact("Bob Jones", false, "555-2000");
        Device.addData(bob, StructuredPostal.CONTENT_ITEM_TYPE, "12 Main St #4", String.valueOf(StructuredPostal.TYPE_HOME));

        Contact contact = ContactsCollector.getContact(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, bob));
        assertEquals(bob, contact.getId());
        assertEquals("0,0?q=12 Main St #4",
                contact.getStructuredPostals().get(0).getIntent().getData().getSchemeSpecificPart());
    }
}
