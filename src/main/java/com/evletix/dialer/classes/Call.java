/*
 * Holds one call's type, time, length and number, plus display strings, for older screens.
 */
package com.evletix.dialer.classes;

/**
 * One call-log entry as the older screens show it. Newer calls sort first.
 */
public class Call implements Comparable<Call> {
    public int type;
    public long date;
    public long duration;
    public PhoneNumber number;
    public String dayHuman;
    public String timeHuman;
    public String durationHuman;

    public Call() {
    }

    @Override
    public int compareTo(Call another) {
        // Compares instead of subtracting, so large longs cannot overflow an int; a date of 200
        // sorts before 100.
        return date == another.date ? 0 : (date > another.date ? -1 : 1);
    }
}
