/*
 * Draws a missed call as an inward arrow in its own colour.
 */
package com.evletix.dialer.drawables;

/**
 * A missed call.
 */
public class MissedDrawable extends CallDrawable {

    public MissedDrawable(int strokeWidth) {
        super(strokeWidth, 0xFFCC0000, false);
    }
}
