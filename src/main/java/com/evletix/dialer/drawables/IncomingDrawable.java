/*
 * Draws an answered incoming call as an inward arrow with the given stroke width.
 */
package com.evletix.dialer.drawables;

/**
 * An answered incoming call.
 */
public class IncomingDrawable extends CallDrawable {

    public IncomingDrawable(int strokeWidth) {
        super(strokeWidth, 0xFF0099CC, false);
    }
}
