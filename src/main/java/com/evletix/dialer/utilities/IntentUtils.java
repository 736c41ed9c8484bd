/*
 * Turns contact-list actions into platform intents started on the given context. The contact
 * versions pick a single number through numberOf and call the number versions. The history actions
 * gather every stored spelling through numbersOf, then either open CallHistory with them or pass
 * them to CallLogCRUD for deletion.
 */
package com.evletix.dialer.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.evletix.dialer.CallHistory;
import com.evletix.dialer.data.CallLogCRUD;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform intents behind the list's actions: call, message, share, show or create a
 * contact, its call history, and removing calls from the call log.
 */
public class IntentUtils {

    /** The number a contact action uses: the matched one, else the primary, else the first. */
    private static String numberOf(Contact contact) {
        PhoneNumber number = contact.getMatchedNumber();
        if (number == null) {
            number = contact.getPrimaryPhoneNumber();
        }
        if (number == null) {
            // Reached only when no number matched and none is primary; the contact needs at least
            // one number here, or get(0) throws.
            number = contact.getPhoneNumbers().get(0);
        }
        return number.getNumber();
    }

    /** Every spelling of the contact's numbers that the call log may hold. */
    private static List<String> numbersOf(Contact contact) {
        List<String> numbers = new ArrayList<String>();
        for (PhoneNumber number : contact.getAllPhoneNumbers()) {
            // Separators are stripped, so "(555) 123-4567" is added as "5551234567", alongside any
            // aliases kept on the number.
            numbers.add(PhoneNumberUtils.stripSeparators(number.getNumber()));
            if (number.getNumberAliases() != null) {
                numbers.addAll(number.getNumberAliases());
            }
        }
        return numbers;
    }

    public static void callNumber(Context context, String number) {
        // ACTION_CALL dials right away instead of showing the dialer, which needs the CALL_PHONE
        // permission.
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
    }

    public static void callContact(Context context, Contact contact) {
        callNumber(context, numberOf(contact));
    }

    public static void createContact(Context context, String number) {
        // The platform shows the contact that has this number if one exists; otherwise it offers
        // to create one with it.
        context.startActivity(new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                Uri.fromParts("tel", number, null)));
    }

    public static void createContact(Context context, Contact contact) {
        createContact(context, numberOf(contact));
    }

    public static void messageNumber(Context context, String number) {
        // The smsto scheme opens a message to the number in the user's messaging app.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
    }

    public static void messageContact(Context context, Contact contact) {
        messageNumber(context, numberOf(contact));
    }

    public static void shareNumber(Context context, String number, String displayName) {
        // Shares the text "displayName: number" through a chooser titled with the display name.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, displayName + ": " + number);
        context.startActivity(Intent.createChooser(intent, displayName));
    }

    public static void shareContact(Context context, Contact contact) {
        shareNumber(context, numberOf(contact), contact.toString());
    }

    public static void showContact(Context context, Contact contact) {
        // Opens the system contact view for the contact's id, so getId must be a contacts-provider
        // id.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId())));
    }

    /** Opens CallHistory with the extras it reads: the name and the numbers to list. */
    public static void showCallHistory(Context context, Contact contact) {
        List<String> numbers = numbersOf(contact);
        context.startActivity(new Intent(context, CallHistory.class)
                .putExtra("contactName", contact.toString())
                .putExtra("numberList", numbers.toArray(new String[numbers.size()])));
    }

    /**
     * Deletion is left to CallLogCRUD; this overload passes one number as given.
     */
    public static void removeCallHistory(Context context, String number) {
        CallLogCRUD.delete(context, number);
    }

    public static void removeCallHistory(Context context, long date) {
        // Passes the call's date to CallLogCRUD for deletion.
        CallLogCRUD.delete(context, date);
    }

    public static void removeCallHistory(Context context, Contact contact) {
        // Deletes the calls for every spelling numbersOf gathers, the same set showCallHistory
        // lists.
        List<String> numbers = numbersOf(contact);
        CallLogCRUD.delete(context, numbers.toArray(new String[numbers.size()]));
    }
}
