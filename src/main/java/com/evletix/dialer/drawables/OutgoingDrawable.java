/*
 * Draws an answered outgoing call as an outward arrow with the given stroke width.
 */
package com.evletix.dialer.drawables;

/**
 * An outgoing call that was answered.
 */
public class OutgoingDrawable extends CallDrawable {

    public OutgoingDrawable(int strokeWidth) {
        super(strokeWidth, 0xFF669900, true);
    }
}
