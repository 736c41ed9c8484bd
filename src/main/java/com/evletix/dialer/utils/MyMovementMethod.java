/*
 * Hands out one lazily created, shared arrow-key movement method. The check-then-create in
 * getInstance is not synchronized, so it relies on being called from the UI thread.
 */
package com.evletix.dialer.utils;

import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;

/**
 * Lets the number field, which is not editable from a keyboard, still place its cursor by touch.
 */
public class MyMovementMethod extends ArrowKeyMovementMethod {
    private static MyMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new MyMovementMethod();
        }
        return sInstance;
    }
}
