/*
 * Checks that a name maps letter by letter onto keypad digits (J5, o6, hyphen to space, A2, n6,
 * n6, e3) and that an empty name stays empty.
 */
package com.evletix.dialer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertStringToNumberTest {

    @Test
    public void namesBecomeKeypadDigitsOfTheSameLength() {
        assertEquals("56 2663", ConvertStringToNumber.nameToNumber("Jo-Anne"));
        assertEquals("", ConvertStringToNumber.nameToNumber(""));
    }
}
