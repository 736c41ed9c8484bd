/*
 * Checks that KMP searches a pair of contacts by keypad digits and by typed text, and that each
 * search records its outcome on the Contact objects themselves (match mode, matched number,
 * highlighted name), where the next search overwrites it.
 */
package com.evletix.dialer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.style.ForegroundColorSpan;

import com.evletix.dialer.data.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMPTest {
    /**
     * JUnit makes a new instance per test, so the nickname and name set in one test never reach
     * the other.
     */
    private final Contact mJoAnne = new Contact("Jo-Anne Smith", "555 1234");
    private final Contact mBob = new Contact("Bob Marsh", "600 700");
    private final List<Contact> mContacts = List.of(mJoAnne, mBob);

    private static int[] spanOf(android.text.Spannable text) {
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        return new int[]{text.getSpanStart(span), text.getSpanEnd(span)};
    }

    @Test
    public void keypadDigitsFindNamesAcrossSeparatorsThenNumbers() {
        List<Contact> found = KMP.quickSearch("5626", mContacts);
        assertEquals(List.of(mJoAnne), found);
        assertEquals(Contact.MATCH_NAME, mJoAnne.getMatchMode());
        // J, o, A and n are on keys 5, 6, 2 and 6, and the hyphen is passed over, so the highlight
        // spans 0 to 5 and covers Jo-An.
        assertEquals(0, spanOf(mJoAnne.getSpannableString())[0]);
        assertEquals(5, spanOf(mJoAnne.getSpannableString())[1]);

        // Letters never give 0, so this can only hit Bob's 600 700, whose digits hold 0070
        // starting at the second one.
        found = KMP.quickSearch("0070", mContacts);
        assertEquals(List.of(mBob), found);
        assertEquals(Contact.MATCH_PHONE_NUMBER, mBob.getMatchMode());
        assertEquals(mBob.getPhoneNumbers().get(0), mBob.getMatchedNumber());

        // The empty query returns everyone and resets the phone match that the previous search
        // left on Bob.
        found = KMP.quickSearch("", mContacts);
        assertEquals(2, found.size());
        assertEquals(Contact.MATCH_NONE, mBob.getMatchMode());
        assertNull(mBob.getMatchedNumber());
    }

    @Test
    public void textSearchMatchesWordStartsUnlessInsideIsAllowed() {
        mBob.setNickname("Bobby");
        // MAR matches the start of Marsh whatever the case; arsh lies inside that word, so it
        // counts only when the last argument is true.
        assertEquals(List.of(mBob), KMP.search("MAR", mContacts));
        assertEquals(0, KMP.search("arsh", mContacts, false).size());
        assertEquals(List.of(mBob), KMP.search("arsh", mContacts, true));

        mBob.setDisplayName("Robert");
        assertEquals(List.of(mBob), KMP.search("bobby", mContacts));
        assertEquals(Contact.MATCH_NICKNAME, mBob.getMatchMode());
        // A nickname match shows the nickname in brackets after the display name.
        assertEquals("Robert (Bobby)", mBob.getSpannableString().toString());
    }
}
