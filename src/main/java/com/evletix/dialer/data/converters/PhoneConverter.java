/*
 * Reads the current phone data row into a PhoneNumber with its number, type, primary flag and
 * label. It adds the number to the contact and records it against the contact's lookup key in the
 * collector's shared number table.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Adds a phone row as a number and maps the number to the contact's lookup key.
 */
public class PhoneConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        PhoneNumber number = new PhoneNumber();
        number.setNumber(helper.getString(CommonDataKinds.Phone.NUMBER));
        number.setType(helper.getInt(CommonDataKinds.Phone.TYPE));
        // The number is primary only when the column holds 1.
        number.setPrimary(helper.getInt(CommonDataKinds.Phone.IS_PRIMARY) == 1);
        number.setLabel(helper.getString(CommonDataKinds.Phone.LABEL));
        contact.addPhoneNumber(number);
        // The contact's lookup key is read at this point, so it must already be set when phone
        // rows arrive.
        ContactsCollector.putPhoneNumberHash(number.getNumber(), contact.getLookupKey());
        return contact;
    }
}
