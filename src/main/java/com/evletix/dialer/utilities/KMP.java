/*
 * Filters a contact list by a typed query and marks how each contact matched. quickSearch handles
 * keypad digits and search handles text. Both clear earlier marks on every contact, then use the
 * shared match routine, and highlight turns its inclusive range into a coloured span. The returned
 * list keeps input order and holds the same contact objects, now marked.
 */
package com.evletix.dialer.utilities;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Substring search over contacts. The match marks (match mode and highlighted spannable
 * strings) are written onto the contacts themselves; an empty query keeps every contact and
 * clears them.
 */
public class KMP {

    /**
     * Keypad search: the digits are matched against the name as keypad digits, then against the
     * phone numbers, stepping over separators in the text.
     */
    public static List<Contact> quickSearch(String query, List<Contact> contacts) {
        List<Contact> result = new ArrayList<Contact>();
        if (contacts == null) {
            return result;
        }
        for (Contact contact : contacts) {
            // Marks are cleared before testing, so a contact that no longer matches carries no
            // highlight from an earlier query.
            clearMarks(contact);
            if (TextUtils.isEmpty(query)) {
                result.add(contact);
                continue;
            }
            String name = contact.toString();
            // The range found in the keypad-digit form is applied to the displayed name, so both
            // strings must line up character for character.
            int[] match = match(contact.getNameAsNumber(), query, Utils.mSearchInside, true);
            if (match != null) {
                contact.setSpannableString(highlight(name, match));
                contact.setMatchMode(Contact.MATCH_NAME);
                result.add(contact);
                continue;
            }
            for (PhoneNumber number : contact.getPhoneNumbers()) {
                // Numbers are always searched from any position, whatever the search-inside
                // setting, and separators inside a match are skipped.
                match = match(number.getNumber(), query, true, true);
                if (match != null) {
                    number.setSpannableString(highlight(number.getNumber(), match));
                    contact.setMatchMode(Contact.MATCH_PHONE_NUMBER);
                    result.add(contact);
                    // Only the first matching number is highlighted.
                    break;
                }
            }
        }
        return result;
    }

    public static List<Contact> search(String query, List<Contact> contacts) {
        return search(query, contacts, Utils.mSearchInside);
    }

    /**
     * Text search, ignoring case, in the name, then the nickname, the organization and the note.
     * With searchInside a match may start inside a word, otherwise only at a word's start.
     */
    public static List<Contact> search(String query, List<Contact> contacts, boolean searchInside) {
        List<Contact> result = new ArrayList<Contact>();
        if (contacts == null) {
            return result;
        }
        // The query and each text are lower-cased with the default locale, while the span is built
        // on the original text.
        String pattern = query == null ? "" : query.toLowerCase(Locale.getDefault());
        for (Contact contact : contacts) {
            clearMarks(contact);
            if (pattern.length() == 0) {
                result.add(contact);
                continue;
            }
            String[] texts = {contact.toString(), contact.getNickname(), contact.getOrganization(), contact.getNote()};
            int[] modes = {Contact.MATCH_NAME, Contact.MATCH_NICKNAME, Contact.MATCH_ORGANIZATION, Contact.MATCH_NOTES};
            for (int i = 0; i < texts.length; i++) {
                // Absent fields are skipped, and the first field that matches wins.
                if (texts[i] == null) {
                    continue;
                }
                int[] match = match(texts[i].toLowerCase(Locale.getDefault()), pattern, searchInside, false);
                if (match != null) {
                    contact.setSpannableString(contact.createSpannableString(highlight(texts[i], match), modes[i]));
                    contact.setMatchMode(modes[i]);
                    result.add(contact);
                    break;
                }
            }
        }
        return result;
    }

    private static void clearMarks(Contact contact) {
        contact.setSpannableString(null);
        contact.setMatchMode(Contact.MATCH_NONE);
        for (PhoneNumber number : contact.getPhoneNumbers()) {
            number.setSpannableString(null);
        }
    }

    private static SpannableString highlight(String text, int[] match) {
        SpannableString span = new SpannableString(text);
        // match[1] is inclusive and setSpan's end is exclusive, hence the + 1: range [1, 6]
        // colours characters 1 to 6.
        span.setSpan(new ForegroundColorSpan(Utils.getSpanColor()), match[0], match[1] + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    private static boolean isSeparator(char c) {
        // Only space, hyphen and brackets count as separators; dots and slashes do not.
        return c == ' ' || c == '-' || c == '(' || c == ')';
    }

    /**
     * Returns the inclusive start and end of the first match of pattern in text, or null. With
     * skipSeparators, separators in the text are stepped over inside a match. A failed partial
     * match starts again one character after its start, since the word-start rule and the skipped
     * separators make the shifts of a prefix table unsafe.
     */
    private static int[] match(String text, String pattern, boolean inside, boolean skipSeparators) {
        // A null text or an empty pattern never matches.
        if (text == null || pattern.length() == 0) {
            return null;
        }
        int m = pattern.length();
        int start = -1;
        for (int i = 0, j = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == pattern.charAt(j)) {
                if (j == 0) {
                    // Word-start rule: without inside, a first character counts only at the start
                    // of the text or after a separator. So "jo" is found in "mary jones" at 5, but
                    // not in "major".
                    if (!inside && i > 0 && !isSeparator(text.charAt(i - 1))) {
                        continue;
                    }
                    start = i;
                }
                if (++j == m) {
                    return new int[]{start, i};
                }
            } else if (j > 0 && skipSeparators && isSeparator(c)) {
                // A separator in the text inside a partial match is passed over: "5551" against
                // "(555) 123" matches 1 to 6.
                continue;
            } else if (j > 0) {
                j = 0;
                // Setting i to start makes the loop's i++ resume one character after the failed
                // start.
                i = start;
            }
        }
        return null;
    }
}
