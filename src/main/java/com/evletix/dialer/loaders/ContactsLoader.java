package com.evletix.dialer.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.utilities.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Loads every contact from ContactsCollector, sorted by display string. There is no observer:
 * reloads happen only through the content-changed flag, which onReset sets.
 */
public class ContactsLoader extends AsyncTaskLoader<List<Contact>> {
	private static final String LOG_TAG = "ContactsLoader";
	private boolean mIsBound;
	private final Comparator<Contact> mComparator;
	private Collator mCollator;
	private ContactsService.OnContactListChangeListener mOnContactsChangedListener;
	
	public interface OnLoadListener {
		void onLoadStarted();
		void onLoadFinished();
	}
	
	private List<Contact> mContactList = null;
	
	private boolean mLoadFromCache = true;
	private OnLoadListener mOnLoadListener;
	private boolean mIsLoading = false;
	private boolean mLoadAgain = true;
	
	public boolean isLoading() {
		return mIsLoading;
	}
	
	public void setLoadFromCache(boolean val) {
		mLoadFromCache = val;
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
		
	}

	
	public ContactsLoader(Context context) {
		super(context);
		Log.i(LOG_TAG, "constructor");
		
		mComparator = new Comparator<Contact>() {
			@Override
			public int compare(Contact leftContact, Contact rightContact) {
				// The collator is created lazily on the first comparison. PRIMARY strength
				// compares base letters only, so "Émile" and "emile" sort as equal.
				if(mCollator == null) {
					mCollator = Collator.getInstance();
					mCollator.setStrength(Collator.PRIMARY);
				}
				return mCollator.compare(leftContact.toString(), rightContact.toString());
							
			}
		};
		
	}


	
	
	@Override
	public List<Contact> loadInBackground() {
		
		
		Log.i(LOG_TAG,"loadInBackground");
		
		List<Contact> contactList;
		
		//load contacts
		HashMap<String, Contact> contactsMap = ContactsCollector.getContacts(getContext());
		// A null map becomes an empty list, so this loader never delivers null from its own load.
		if(contactsMap == null) {
			contactList = new ArrayList<Contact>();
		} else {
			contactList = new ArrayList<Contact>(contactsMap.values());
			Collections.sort(contactList, mComparator);
			Log.i(LOG_TAG,"loadInBackground - end");
		}

		
		return contactList;
	}

	public boolean loadAgain() {
		return mLoadAgain;
	}
	
	
	//DELIVER RESULT
	@Override
	public void deliverResult(List<Contact> data) {
		
		Log.i(LOG_TAG,"deliverResult: " + data);
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			releaseResources(data);
			return;
		}
		
		Log.i(LOG_TAG,"deliverResult: " + data);
		// Null data is dropped: the cached list and the client keep the previous list, and the
		// listener is not notified.
		if(data != null) {
			// Hold a reference to the old data so it doesn't get garbage collected.
			// We must protect it until the new data has been delivered.
			List<Contact> oldData = mContactList;
			mContactList = data;
	
			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to the
				// client. The superclass method does this for us.
				super.deliverResult(data);
			}
	
			// Invalidate the old data as we don't need it any more.
			if (oldData != null && oldData != data) {
				releaseResources(oldData);
			}
			
			if(mOnLoadListener != null) {			
				mOnLoadListener.onLoadFinished();
			}
		}
	}
	
	private void releaseResources(List<Contact> data) {
	}
	
	//START LOADING
	@Override
	protected void onStartLoading() {	
		if(mOnLoadListener != null ) {
			mOnLoadListener.onLoadStarted();
		}
		
		if(mContactList != null) {
			deliverResult(mContactList);
		} 
		
		// Unlike the detail loaders, there is no load merely because nothing is cached. The first
		// load needs a flagged change or an explicit forceLoad.
		if (takeContentChanged() ) {
			forceLoad(); 
			Log.i(LOG_TAG, "force load");
		} 
	}
	
	//STOP LOADING
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'mContactList'.
		if (mContactList != null) {
			releaseResources(mContactList);
			mContactList = null;
			// This flags a change so the list is loaded again, at once if started, otherwise on
			// the next start.
			onContentChanged();
	}
	}
	
	@Override
	public void onCanceled(List<Contact> data) {
		super.onCanceled(data);
		// The load has been canceled, so we should release the resources
		// associated with 'data'.
		releaseResources(data);
	}
	

}
