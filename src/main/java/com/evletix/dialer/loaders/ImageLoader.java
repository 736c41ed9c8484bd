package com.evletix.dialer.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.evletix.dialer.R;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.utilities.Log;
import com.evletix.dialer.utilities.MemoryCache;
import com.evletix.dialer.utilities.Utils;
import com.evletix.dialer.view.coordinates.DialerItemCoordinates;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Load photos of contact in background, store them in cache if required.
 *
 */
public class ImageLoader {
    public interface OnImageLoadedListener {
        void imageLoaded(Contact contact, Bitmap bitmap);
    }

    private static final String LOG_TAG = "ImageLoader";

    /**
     * Default bitmap
     */
    public Bitmap defaultPhoto = null;

	//Cache of loaded photos keyed by contact lookup key
    MemoryCache memoryCache = new MemoryCache();

    private OnImageLoadedListener mImageLoadedListener;
	//Lookup keys of contacts whose photos are queued for loading
    private List<String> imageLoading = Collections.synchronizedList(new ArrayList<String>());
    private Context context;
    ExecutorService executorService;

    private int mPhotoHeight;
    private final boolean mPreferHighRes;

    public ImageLoader(Context c, boolean preferHighRes) {
		// Creates a thread pool that reuses a fixed number of
		// threads operating off a shared unbounded queue.  
        context = c;
        executorService = Executors.newFixedThreadPool(5); //5 tasks will be executed at the same time


		// Get height of a photo, this value is a reference for photos fetched from contact provider
        mPhotoHeight = DialerItemCoordinates.getHeight(context);
        mPreferHighRes = preferHighRes;

        // Must come after mPhotoHeight is set, because getDefaultPhoto scales to it.
        defaultPhoto = getDefaultPhoto(c);
    }

    public ImageLoader(Context c) {
        this(c, false);
    }

    public void setOnImageLoadedListener(OnImageLoadedListener l) {
        mImageLoadedListener = l;
    }

    /**
     * Returns at once, either a cached photo or the default one. Missing photos are decoded on the
     * pool and handed to the listener. photoHeight overwrites the shared height used by later
     * decodes and by the default photo.
     */
    public Bitmap getImage(Contact contact, int photoHeight) {
        mPhotoHeight = photoHeight;

        Bitmap bmp;
        if(contact.getLookupKey() == null) {
            // The default photo is rebuilt only when the requested height differs from its current
            // height.
            if(mPhotoHeight != defaultPhoto.getHeight()) {
                defaultPhoto = getDefaultPhoto(context);
            }
            bmp = defaultPhoto;
        } else {
            bmp = memoryCache.get(contact.getLookupKey());
            // A cached photo of a different height is dropped and queued again; it may still be on
            // screen, so it is left to the garbage collector. For example, a 96 px cached photo
            // requested at 128 px is dropped and reloaded.
            if(bmp != null && !bmp.isRecycled() && mPhotoHeight != bmp.getHeight()) {
                memoryCache.remove(contact.getLookupKey());
                bmp = null;
            }

            if(bmp == null  || bmp.isRecycled()) {
                Log.i(LOG_TAG, "queue photo: " + contact);
                queuePhoto(contact, null);
                bmp = defaultPhoto;
            } else {
                Log.i(LOG_TAG, "return contact photo: " + contact);
            }
        }
        return bmp;
    }


    private void queuePhoto(Contact contact, View sender) {
        //Skip contacts whose photo is already being loaded
        if(!imageLoading.contains(contact.getLookupKey())) {
            Log.i(LOG_TAG, "queue photo... 2: " + contact);
            imageLoading.add(contact.getLookupKey());
            PhotoToLoad p = new PhotoToLoad(contact);
            executorService.submit(new PhotosLoader(p));
        }
    }

    public Bitmap getContactPicture(Contact contact, Context ctx) {
        Log.i(LOG_TAG, "image loading... " + contact.toString());
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getLookupKey());
        // preferHighRes asks the provider for the full-size photo instead of the thumbnail.
        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(),  lookupUri, mPreferHighRes);
        Bitmap bmp = null;

        if(is == null) {
            Log.i(LOG_TAG, "InputStream is null, " + contact);
        } else {
            Log.i(LOG_TAG, String.format("image decodeStream %s", contact.toString()));
            // Decoding is sampled toward mPhotoHeight, then scaled to an exact square. For
            // example, a 200x300 photo at height 96 becomes 96x96, and its aspect ratio is not
            // kept.
            Bitmap tmpBmp = Utils.decodeSampledBitmapFromStream(is, mPhotoHeight, mPhotoHeight, contact.toString());

            Log.i(LOG_TAG, String.format("image loaded! %s, bmp is null? %b", contact.toString(), tmpBmp == null));

            if(tmpBmp != null) {
                bmp = Bitmap.createScaledBitmap(tmpBmp, mPhotoHeight, mPhotoHeight, true);
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

	
	public void clearCache() {
		memoryCache.clear();
	}

    public Bitmap getDefaultPhoto(Context c) {
        Bitmap bmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.contact_photo);
        return Bitmap.createScaledBitmap(bmp, mPhotoHeight, mPhotoHeight, true);
    }

    private class PhotoToLoad {
		public Contact mContact;
		
		public PhotoToLoad(Contact contact) {
			mContact = contact;
		}
	}
	
	
	class PhotosLoader implements Runnable {
		
		PhotoToLoad photoToLoad;
				
		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}
		
		@Override
		public void run() {

            //start task to fetch bitmap from contacts provider
            final Bitmap bmp = getContactPicture(photoToLoad.mContact, context);

			//we couldn't load photo, return
			if(bmp == null) {
				Log.w(LOG_TAG, "getContactPicture returned null for contact " + photoToLoad.mContact.toString());
				// The lookup key stays in imageLoading on failure, so this contact is never queued
				// again.
				return;
			} else {
				Log.i(LOG_TAG, "getContactPicture returned bitmap for contact " + photoToLoad.mContact);
			}
						
			imageLoading.remove(photoToLoad.mContact.getLookupKey());
			
			memoryCache.put(photoToLoad.mContact.getLookupKey(), bmp);

            Log.i(LOG_TAG, "Notifying listener of loaded photo for contact " + photoToLoad.mContact + " (" + mImageLoadedListener + ")");

            //notify listener
            mImageLoadedListener.imageLoaded(photoToLoad.mContact, bmp);
		}
	}
}
