/*
 * Converts a name or other text into phone keypad digits, one output character per input
 * character, so that typed digits can be compared against names. The single static method walks
 * the string once and passes each UTF-16 char through a switch table. The table covers ASCII
 * digits, Latin letters with many accented forms, Cyrillic, Hebrew and Arabic. Any char the table
 * does not list becomes a space, which keeps the result the same length as the input.
 */
package com.evletix.dialer.utils;

/**
 * Stateless holder for the conversion table; it has no fields, so the method can be called from
 * any thread without setup.
 */
public class ConvertStringToNumber {

    /**
     * Returns a string of digits and spaces whose length always equals name.length(); for example
     * "Anna Lee" gives "2662 533" and "Bob's" gives "262 7". A null name throws
     * NullPointerException at the length call, and an empty name returns an empty string.
     */
    public static String nameToNumber(String name) {
        int strLength = name.length();
        // Sized to the input so every input index has exactly one output slot.
        char[] ca = new char[strLength];
        char c, a;
        // j advances in step with i, so output position i always holds the key for input position
        // i.
        for (int i = 0, j = 0; i < strLength; i++, j++) {
            a = name.charAt(i);
            // Every branch of the switch below assigns c, including the default, so the original
            // char never reaches the output unchanged unless a case maps it to itself.
            c = a;

            // Map each character to its phone keypad digit; unknown characters become a space
            switch (c) {
            // A period is placed on key 1, where the Hebrew punctuation at the end of the table
            // also lands.
            case '.':
                c = '1';
                break; // 1

            // Latin
            case '0':
                // ASCII digits map to themselves, so a string that is already a number passes
                // through unchanged.
                c = '0';
                break; // 0
            case '1':
                c = '1';
                break; // 1
            case '2':
                c = '2';
                break; // 2
            case '3':
                c = '3';
                break; // 3
            case '4':
                c = '4';
                break; // 4
            case '5':
                c = '5';
                break; // 5
            case '6':
                c = '6';
                break; // 6
            case '7':
                c = '7';
                break; // 7
            case '8':
                c = '8';
                break; // 8
            case '9':
                c = '9';
                break; // 9

            // Each Latin letter group follows the standard keypad layout. Accented capitals are
            // placed on the key of their base letter, so 'Ç' counts as 'C' on 2.
            case 'A': case 'B': case 'C':
            case '\u00C0': // À
            case '\u00C1': // Á
            case '\u00C2': // Â
            case '\u00C5': // Å
            case '\u00C6': // Æ
            case '\u00C7': // Ç
            case '\u0104': // Ą
            case '\u0106': // Ć
            case '\u010C': // Č
                c = '2';
                break; // 2

            case 'D': case 'E': case 'F':
            case '\u00C8': // È
            case '\u00C9': // É
            case '\u00CA': // Ê
            case '\u00CB': // Ë
            case '\u010E': // Ď
            case '\u0118': // Ę
            case '\u011A': // Ě
                c = '3';
                break; // 3

            case 'G': case 'H': case 'I':
            case '\u00CD': // Í
            case '\u00CE': // Î
            case '\u00CF': // Ï
            // Both the dotted capital İ and, further down, the dotless small ı join g/h/i on key
            // 4.
            case '\u0130': // İ
            case '\u011E': // Ğ
                c = '4';
                break; // 4

            case 'J': case 'K': case 'L':
            case '\u0141': // Ł
                c = '5';
                break; // 5

            case 'M': case 'N': case 'O':
            case '\u00D3': // Ó
            case '\u00D4': // Ô
            case '\u00D6': // Ö
            case '\u00D8': // Ø
            case '\u0143': // Ń
            case '\u0147': // Ň
            case '\u0150': // Ő
                c = '6';
                break; // 6

            case 'P': case 'Q': case 'R': case 'S':
            case '\u0158': // Ř
            case '\u015A': // Ś
            case '\u015E': // Ş
            case '\u0160': // Š
                c = '7';
                break; // 7

            case 'T': case 'U': case 'V':
            case '\u00D9': // Ù
            case '\u00DA': // Ú
            case '\u00DB': // Û
            case '\u00DC': // Ü
            case '\u0164': // Ť
            case '\u016E': // Ů
            case '\u0170': // Ű
                c = '8';
                break; // 8

            case 'W': case 'X': case 'Y': case 'Z':
            case '\u00DD': // Ý
            case '\u0178': // Ÿ
            case '\u0179': // Ź
            case '\u017B': // Ż
            case '\u017D': // Ž
                c = '9';
                break; // 9

            // The lowercase groups repeat the uppercase ones key for key, which makes matching
            // case-insensitive; 'a' and 'A' both give 2.
            case 'a': case 'b': case 'c':
            case '\u00E0': // à
            case '\u00E1': // á
            case '\u00E2': // â
            case '\u00E5': // å
            case '\u00E6': // æ
            case '\u00E7': // ç
            case '\u0105': // ą
            case '\u0107': // ć
            case '\u010D': // č
                c = '2';
                break; // 2

            case 'd': case 'e': case 'f':
            case '\u00E8': // è
            case '\u00E9': // é
            case '\u00EA': // ê
            case '\u00EB': // ë
            case '\u010F': // ď
            case '\u0119': // ę
            case '\u011B': // ě
                c = '3';
                break; // 3

            case 'g': case 'h': case 'i':
            case '\u00ED': // í
            case '\u00EE': // î
            case '\u00EF': // ï
            case '\u0131': // ı
            case '\u011F': // ğ
                c = '4';
                break; // 4

            case 'j': case 'k': case 'l':
            case '\u0142': // ł
                c = '5';
                break; // 5

            case 'm': case 'n': case 'o':
            case '\u00F3': // ó
            case '\u00F4': // ô
            case '\u00F6': // ö
            case '\u00F8': // ø
            case '\u0144': // ń
            case '\u0148': // ň
            case '\u0151': // ő
                c = '6';
                break; // 6

            case 'p': case 'q': case 'r': case 's':
            case '\u0159': // ř
            case '\u015B': // ś
            case '\u015F': // ş
            case '\u0161': // š
                c = '7';
                break; // 7

            case 't': case 'u': case 'v':
            case '\u00F9': // ù
            case '\u00FA': // ú
            case '\u00FB': // û
            case '\u00FC': // ü
            case '\u0165': // ť
            case '\u016F': // ů
            case '\u0171': // ű
                c = '8';
                break; // 8

            case 'w': case 'x': case 'y': case 'z':
            case '\u00FD': // ý
            case '\u00FF': // ÿ
            case '\u017A': // ź
            case '\u017C': // ż
            case '\u017E': // ž
                c = '9';
                break; // 9

            // Cyrillic
            case '\u0410': case '\u0411': case '\u0412': case '\u0413': case '\u0430': case '\u0431': case '\u0432': case '\u0433':
                // Cyrillic letters sit four per key in alphabet order from 2 to 9, in both cases,
                // so А–Г give 2 and Ь–Я give 9. Ё/ё are placed with Е/е on key 3 rather than
                // getting their own slot.
                c = '2';
                break; // 2
            case '\u0414': case '\u0415': case '\u0416': case '\u0417': case '\u0401': case '\u0434': case '\u0435': case '\u0436':
            case '\u0437':
            case '\u0451':
                c = '3';
                break; // 3
            case '\u0418': case '\u0419': case '\u041A': case '\u041B': case '\u0438': case '\u0439': case '\u043A':
            case '\u043B':
                c = '4';
                break; // 4
            case '\u041C': case '\u041D': case '\u041E': case '\u041F': case '\u043C': case '\u043D': case '\u043E':
            case '\u043F':
                c = '5';
                break; // 5
            case '\u0420': case '\u0421': case '\u0422': case '\u0423': case '\u0440': case '\u0441': case '\u0442':
            case '\u0443':
                c = '6';
                break; // 6
            case '\u0424': case '\u0425': case '\u0426': case '\u0427': case '\u0444': case '\u0445': case '\u0446':
            case '\u0447':
                c = '7';
                break; // 7
            case '\u0428': case '\u0429': case '\u042A': case '\u042B': case '\u0448': case '\u0449': case '\u044A':
            case '\u044B':
                c = '8';
                break; // 8
            case '\u042C': case '\u042D': case '\u042E': case '\u042F': case '\u044C': case '\u044D': case '\u044E':
            case '\u044F':
                c = '9';
                break; // 9

            // Hebrew
            case '\u05D0': case '\u05D1': case '\u05D2':
                // The Hebrew keys do not run upward from 2 in alphabet order. Alef–Gimel are on 3
                // and Dalet–Vav on 2, and the later groups are spread over keys 4 to 9 as listed.
                c = '3';
                break; // 3 (Alef, Bet, Gimel)
            case '\u05D3': case '\u05D4': case '\u05D5':
                c = '2';
                break; // 2 (Dalet, He, Vav)
            case '\u05D6': case '\u05D7': case '\u05D8':
                c = '6';
                break; // 6 (Zayin, Het, Tet)
            case '\u05D9': case '\u05DA': case '\u05DB': case '\u05DC':
                c = '5';
                // Final letter forms share a key with their regular form here and in the groups
                // below, so both Kaf variants give 5.
                break; // 5 (Yod, Kaf1, Kaf2, Lamed)
            case '\u05DD': case '\u05DE': case '\u05DF': case '\u05E0':
                c = '4';
                break; // 4 (Mem1, Mem2, Nun1, Nun2)
            case '\u05E1': case '\u05E2': case '\u05E3': case '\u05E4':
                c = '9';
                break; // 9 (Samekh, Ayin, Peh1, Peh2)
            case '\u05E5': case '\u05E6': case '\u05E7':
                c = '8';
                break; // 8 (Tzadik1, Tzadik2, Qof)
            case '\u05E8': case '\u05E9': case '\u05EA':
                c = '7';
                break; // 7 (Resh, Shin, Tav)
            // Geresh, gershayim and maqaf are treated like '.' and map to 1.
            case '\u05F3': case '\u05F4':
            case '\u05BE':
                c = '1';
                break; // 1 (punctuation chars in Hebrew block)

            // Arabic
            case '\u0623': case '\u0625': case '\u0627': case '\u0621': case '\u0622':
                // The Arabic groups likewise follow their own key order. The alef variants and the
                // standalone hamza all collapse onto 3, so any spelling of an initial alef gives
                // the same digit.
                c = '3';
                break; // 3 (Alef forms, Hamza)
            case '\u0628': case '\u0629': case '\u062A': case '\u062B':
                c = '2';
                break; // 2
            case '\u062C': case '\u062D': case '\u062E':
                c = '6';
                break; // 6
            case '\u062F': case '\u0630': case '\u0631': case '\u0632':
                c = '5';
                break; // 5
            case '\u0633': case '\u0634': case '\u0635': case '\u0636':
                c = '4';
                break; // 4
            case '\u0637': case '\u0638': case '\u0639': case '\u063A':
                c = '9';
                break; // 9
            case '\u0641': case '\u0642': case '\u0643': case '\u0644': case '\u0645':
                c = '8';
                break; // 8
            case '\u0646': case '\u0647': case '\u0648':
                c = '7';
                break; // 7
            // Alef maksura is given 3, the same key as the alef forms above.
            case '\u0649':
                c = '3';
                break; // 3 - ALEF MAKSURA
            // Waw with hamza, yeh with hamza and plain yeh are all placed on 7 together with noon,
            // heh and waw.
            case '\u0624':
                c = '7';
                break; // 7 (Waw with Hamza)
            case '\u0626':
                c = '7';
                break; // 7 (Yeh with Hamza)
            case '\u064A':
                c = '7';
                break; // 7 - YEH
            // Any char not listed becomes a space: spaces, hyphens, apostrophes, other scripts,
            // and each half of a surrogate pair. A character outside the Basic Multilingual Plane
            // therefore yields two spaces.
            default:
                c = ' ';
            }
            // Written at the same index it was read from, so no slot in the buffer is left unset.
            ca[j] = c;
        }
        // The char array is fully populated at this point, because the loop writes one value for
        // every index from 0 to strLength - 1.
        return new String(ca);
    }

}
