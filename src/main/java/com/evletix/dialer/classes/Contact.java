/*
 * Bundles a contact's name, photo, favourite flag, numbers and last call with the start and end of
 * a search match, for the older screens.
 */
package com.evletix.dialer.classes;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact as the older screens show it. id is 0 for a number that is not in the address book,
 * and hiddenPhoneNumbers holds other spellings of its numbers that call-log rows may use.
 */
public class Contact {
    public int id;
    public String name;
    public String nameAsNumber;
    public Bitmap photo;
    public int favorite;
    public List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
    public List<PhoneNumber> hiddenPhoneNumbers = new ArrayList<PhoneNumber>();
    public Call lastCall;
    public int currentNumber;
    public boolean enabled = true;
    /**
     * A value of -1 in matchStart and matchEnd means no match is marked.
     */
    public int matchStart = -1;
    public int matchEnd = -1;

    public Contact() {
    }

    /**
     * Copies the number lists too, so match ranges set on the copy don't reach the original.
     */
    public Contact(Contact other) {
        id = other.id;
        name = other.name;
        nameAsNumber = other.nameAsNumber;
        // The photo and lastCall are assigned by reference, so both contacts share the same Bitmap
        // and Call objects.
        photo = other.photo;
        favorite = other.favorite;
        // Each PhoneNumber is copied field by field through its own copy constructor.
        for (PhoneNumber number : other.phoneNumbers) {
            phoneNumbers.add(new PhoneNumber(number));
        }
        for (PhoneNumber number : other.hiddenPhoneNumbers) {
            hiddenPhoneNumbers.add(new PhoneNumber(number));
        }
        lastCall = other.lastCall;
        currentNumber = other.currentNumber;
        enabled = other.enabled;
        matchStart = other.matchStart;
        matchEnd = other.matchEnd;
    }
}
