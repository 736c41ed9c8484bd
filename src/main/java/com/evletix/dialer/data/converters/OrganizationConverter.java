/*
 * Copies only the company column of the current organization row onto the contact, where the text
 * search can match it, and returns the same contact.
 */
package com.evletix.dialer.data.converters;

import android.provider.ContactsContract.CommonDataKinds;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;

/**
 * Sets the company.
 */
public class OrganizationConverter implements ContactsCollector.Converter {

    @Override
    public Contact convert(Contact contact, QueryHelper helper) {
        contact.setOrganization(helper.getString(CommonDataKinds.Organization.COMPANY));
        return contact;
    }
}
