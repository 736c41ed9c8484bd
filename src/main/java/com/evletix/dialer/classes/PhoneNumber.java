/*
 * Keeps one number's stored and digit-only forms, its type, its primary flag and its search match
 * range.
 */
package com.evletix.dialer.classes;

/**
 * A number as the older screens show it: as stored, digits only, its type and match range.
 */
public class PhoneNumber {
    public String number;
    public String cleanNumber;
    public int type;
    public int isPrimary;
    public int matchStart = -1;
    public int matchEnd = -1;

    public PhoneNumber() {
    }

    /**
     * Copies every field, including the match range, so Contact's copy constructor can give each
     * copy independent numbers.
     */
    public PhoneNumber(PhoneNumber other) {
        number = other.number;
        cleanNumber = other.cleanNumber;
        type = other.type;
        isPrimary = other.isPrimary;
        matchStart = other.matchStart;
        matchEnd = other.matchEnd;
    }
}
