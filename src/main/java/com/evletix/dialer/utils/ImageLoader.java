/*
 * Keeps photos in an unbounded map, plus a set of the ids already requested, both guarded by the
 * loader's monitor. The first getImage for an id starts one AsyncTask. It reads and decodes the
 * contact's photo stream off the UI thread, then, back on the UI thread, stores the result even
 * when it is null and calls the listener only for a real photo. Later calls return the stored
 * bitmap, or null while the load is still pending.
 */
package com.evletix.dialer.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.evletix.dialer.classes.Contact;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Contact photos for the older list, by contact id. getImage answers at once with the cached
 * photo or null, and loads a missing one in the background, then tells the listener.
 */
public class ImageLoader {
    private final Context mContext;
    private final HashMap<Long, Bitmap> mCache = new HashMap<Long, Bitmap>();
    /**
     * Ids whose load has started; this keeps a second task for the same id from starting while the
     * first one is still running.
     */
    private final HashSet<Long> mRequested = new HashSet<Long>();
    private OnImageLoadedListener mListener;

    public interface OnImageLoadedListener {
        void imageLoaded(Long photoID, Bitmap photo);
    }

    public ImageLoader(Context context) {
        mContext = context;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        mListener = listener;
    }

    public synchronized Bitmap getImage(Contact contact) {
        final Long id = Long.valueOf(contact.id);
        // Id 0 is never loaded. The add comes last in the condition, so it records the id only
        // when a load is about to start.
        if (contact.id == 0 || mCache.containsKey(id) || !mRequested.add(id)) {
            return mCache.get(id);
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                // A contact without a photo gives a null stream and so a null result.
                return in == null ? null : BitmapFactory.decodeStream(in);
            }

            @Override
            protected void onPostExecute(Bitmap photo) {
                synchronized (ImageLoader.this) {
                    // Storing null too marks the id as done, so a contact without a photo is not
                    // queried again until clearCache.
                    mCache.put(id, photo);
                }
                if (photo != null && mListener != null) {
                    mListener.imageLoaded(id, photo);
                }
            }
        }.execute();
        return null;
    }

    public synchronized void clearCache() {
        mCache.clear();
        // Clearing mRequested lets the next getImage start new loads; a task still running will
        // put its result into the emptied map.
        mRequested.clear();
    }
}
