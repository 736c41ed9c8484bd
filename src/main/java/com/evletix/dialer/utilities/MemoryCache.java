/*
 * An access-ordered map of bitmaps whose total size is tracked in bytes. put counts the new
 * bitmap's bytes, then drops the least recently accessed entries until the total is back within an
 * eighth of the heap limit. Every method locks the cache, so mSize stays in step with the map's
 * contents.
 */
package com.evletix.dialer.utilities;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by lookup key, bounded by their byte size; the least recently used go first. Safe to
 * use from the loader threads and the UI thread.
 */
public class MemoryCache {
    private final long mLimit = Runtime.getRuntime().maxMemory() / 8;
    private long mSize = 0;
    /**
     * The true argument selects access order, so get moves an entry to the end and iteration
     * starts at the least recently used one.
     */
    private final LinkedHashMap<String, Bitmap> mCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

    public synchronized Bitmap get(String lookupKey) {
        return mCache.get(lookupKey);
    }

    public synchronized void put(String lookupKey, Bitmap bitmap) {
        // Removing first subtracts the bytes of any bitmap already under this key; without it, a
        // replaced bitmap would stay counted in mSize.
        remove(lookupKey);
        mCache.put(lookupKey, bitmap);
        mSize += sizeOf(bitmap);
        // Evicted bitmaps are only dropped, not recycled, since a view may still draw them.
        for (java.util.Iterator<Map.Entry<String, Bitmap>> it = mCache.entrySet().iterator(); mSize > mLimit && it.hasNext();) {
            // The newest entry is last in order but can still be evicted: if it alone exceeds the
            // limit, every entry goes and mSize ends at 0.
            mSize -= sizeOf(it.next().getValue());
            it.remove();
        }
    }

    public synchronized void remove(String lookupKey) {
        mSize -= sizeOf(mCache.remove(lookupKey));
    }

    public synchronized void clear() {
        mCache.clear();
        mSize = 0;
    }

    private static long sizeOf(Bitmap bitmap) {
        // Row bytes times height; the long cast keeps a large bitmap's product from overflowing
        // int. A null, as returned for an absent key, counts as 0.
        return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
