/*
 * Builds one complete Contact from the Data rows of a single contact, covering eleven MIME types,
 * from phones and names to postal addresses, events and relations. Both
 * ContactsCollector.getContact methods use it. The query helper restricts rows to these types, the
 * wide projection carries the columns the converters read, and cursorToContact is called once per
 * row with the contact built so far. The first row sets the header fields, and every row is then
 * handed to the converter registered for its MIME type.
 */
package com.evletix.dialer.data.collector;

import android.provider.ContactsContract;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.converters.EmailConverter;
import com.evletix.dialer.data.converters.EventConverter;
import com.evletix.dialer.data.converters.ImConverter;
import com.evletix.dialer.data.converters.NicknameConverter;
import com.evletix.dialer.data.converters.NoteConverter;
import com.evletix.dialer.data.converters.OrganizationConverter;
import com.evletix.dialer.data.converters.PhoneConverter;
import com.evletix.dialer.data.converters.RelationConverter;
import com.evletix.dialer.data.converters.StructuredNameConverter;
import com.evletix.dialer.data.converters.StructuredPostalConverter;
import com.evletix.dialer.data.converters.WebsiteConverter;

import java.util.HashMap;

/**
 * Holds no state apart from the converter map, so one instance serves a whole cursor, and each
 * getContact call creates a new one.
 */
public class FullContactCollector implements ContactsCollector.Collector {

    /**
     * The key set must match the IN list in getQueryHelper. A type fetched without a converter is
     * skipped, and a converter whose type is never fetched never runs.
     */
    private final HashMap<String, ContactsCollector.Converter> mConverters;

    /**
     * Creates one converter instance per type, reused for every row this collector sees.
     */
    public FullContactCollector() {
        mConverters = new HashMap<String, ContactsCollector.Converter>();
        mConverters.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, new OrganizationConverter());
        mConverters.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, new StructuredNameConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new PhoneConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, new NicknameConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, new NoteConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, new EmailConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, new ImConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, new WebsiteConverter());
        mConverters.put(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, new StructuredPostalConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, new EventConverter());
        mConverters.put(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, new RelationConverter());
    }

    @Override
    public String[] getColumns() {
        // Many of these constants name the same generic Data column. For example, Phone.NUMBER,
        // Email.ADDRESS and Website.URL are all data1, so what a column holds depends on the row's
        // MIME type, and each converter only makes sense for its own rows. The numbered entries
        // are the per-row and per-contact columns read by cursorToContact, and getContact reads
        // the lookup key from them by name.
        return new String[]{
        /*0*/   ContactsContract.Data._ID,
        /*1*/   ContactsContract.Data.CONTACT_ID,
        /*2*/   ContactsContract.Data.MIMETYPE,
        /*3*/   ContactsContract.Data.IS_PRIMARY,
        /*4*/   ContactsContract.Data.IS_SUPER_PRIMARY,
        /*5*/   ContactsContract.Data.LOOKUP_KEY,
        /*6*/   ContactsContract.Data.PHOTO_THUMBNAIL_URI,
        /*7*/   ContactsContract.Contacts.STARRED,
        /*8*/   ContactsContract.Data.DISPLAY_NAME,
                /*ORGANIZATION*/
                ContactsContract.CommonDataKinds.Organization.TYPE,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.LABEL,
                /*NICKNAME*/
                ContactsContract.CommonDataKinds.Nickname.NAME,
                ContactsContract.CommonDataKinds.Nickname.TYPE,
                ContactsContract.CommonDataKinds.Nickname.LABEL,
                /*NOTE*/
                ContactsContract.CommonDataKinds.Note.NOTE,
                /*PHONES*/
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                /*EMAIL*/
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                /*STRUCTURED NAME*/
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                /*IM*/
                ContactsContract.CommonDataKinds.Im.DATA,
                ContactsContract.CommonDataKinds.Im.TYPE,
                ContactsContract.CommonDataKinds.Im.LABEL,
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.Im.PROTOCOL,
                ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                /*EMAIL*/
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL,
                /*WEBSITE*/
                ContactsContract.CommonDataKinds.Website.URL,
                ContactsContract.CommonDataKinds.Website.TYPE,
                ContactsContract.CommonDataKinds.Website.LABEL,
                /*STRUCTURED POSTAL*/
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                /*EVENT*/
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.LABEL,
                ContactsContract.CommonDataKinds.Event.TYPE,
                /*RELATION*/
                ContactsContract.CommonDataKinds.Relation.LABEL,
                ContactsContract.CommonDataKinds.Relation.NAME,
                ContactsContract.CommonDataKinds.Relation.TYPE
        };
    }

    @Override
    public QueryHelper getQueryHelper() {
        QueryHelper helper = new QueryHelper();
        // Produces MIMETYPE IN with eleven placeholders. The lookup-key variant of getContact adds
        // HAS_PHONE_NUMBER and lookup key conditions after it, and the URI variant uses it alone.
        helper.addInCondition(
                ContactsContract.Data.MIMETYPE, new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
        });
        return helper;
    }

    @Override
    public Contact cursorToContact(Contact contact, QueryHelper helper, String lookupKey) {
        // A null contact marks the first row. The header fields are taken from that row only, so
        // later rows cannot change the name, favourite flag or id.
        boolean isNew = false;
        if (contact == null) {
            isNew = true;
            contact = new Contact();
        }

        if (isNew) {
            contact.setLookupKey(lookupKey);
            // STARRED holds 1 for a favourite, and any other value reads as not favourite.
            contact.setFavorite(helper.getInt(ContactsContract.Contacts.STARRED) == 1);
            contact.setDisplayName(helper.getString(ContactsContract.Data.DISPLAY_NAME));
            // The id is the aggregate CONTACT_ID, as in ContactCollector.
            contact.setId(helper.getLong(ContactsContract.Data.CONTACT_ID));
        }
        // Converters may return a different object, so the result is reassigned and returned for
        // the caller to pass back on the next row.
        String mimeType = helper.getString(ContactsContract.Data.MIMETYPE);

        if (mConverters.containsKey(mimeType)) {
            contact = mConverters.get(mimeType).convert(contact, helper);
        }
        return contact;
    }
}
