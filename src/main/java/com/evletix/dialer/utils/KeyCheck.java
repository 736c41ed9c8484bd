/*
 * A single static predicate over a user, a key and a context, none of which it reads.
 */
package com.evletix.dialer.utils;

import android.content.Context;

/**
 * Registration key check. The key scheme is not part of this source, so no key is accepted.
 */
public class KeyCheck {

    public static boolean checkKeyA(String user, String key, Context context) {
        return false;
    }
}
