/*
 * Draws an outgoing call of no duration as an outward arrow in its own colour.
 */
package com.evletix.dialer.drawables;

/**
 * An outgoing call that lasted no time.
 */
public class OutgoingMissedDrawable extends CallDrawable {

    public OutgoingMissedDrawable(int strokeWidth) {
        super(strokeWidth, 0xFFFF8800, true);
    }
}
