package com.evletix.dialer.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.collector.ContactsCollector;

/**
 * Loads one contact's details and reloads whenever any contact in the provider changes.
 */
public class ContactDetailsLoader extends AsyncTaskLoader<Contact> {
	private static final String LOG_TAG = "CallLogLoader";
	
	public interface OnLoadListener {
		void onLoadStarted();
		void onLoadFinished();
	}
	
	
	private final Uri mContactUri;
	private Contact mContact;
	private DataObserver mContactObserver;
	
	private OnLoadListener mOnLoadListener;
	
	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;		
	}

	
	public ContactDetailsLoader(Context context, Uri contactUri) {
		super(context);
		mContactUri = contactUri;
	}
	
	@Override
	public Contact loadInBackground() {
		// A null URI yields a null result. mContact then stays null, so every start forces another
		// load.
		return mContactUri == null ? null :  ContactsCollector.getContact(getContext(), mContactUri);	
	}

	//DELIVER RESULT
	@Override
	public void deliverResult(Contact data) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			releaseResources(data);
			return;
		}

		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		Contact oldData = mContact;
		mContact = data;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(data);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
		
		// Fired even when the loader is not started and the result was only cached.
		if(mOnLoadListener != null) {			
			mOnLoadListener.onLoadFinished();
		}
	}
	
	private void releaseResources(Contact data) {
	}
	
	//START LOADING
	@Override
	protected void onStartLoading() {	
		if(mOnLoadListener != null ) {
			mOnLoadListener.onLoadStarted();
		}
		
		if(mContact != null) {
			deliverResult(mContact);
		}
		
		// The observer covers the whole Contacts URI with descendants, so a change to any contact
		// reloads this one.
		if(mContactObserver == null) {
			mContactObserver = new DataObserver(new Handler());
			getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
		}

		// Reload after a change seen while stopped, or when no contact is held yet.
		if (takeContentChanged() || mContact == null) {
			forceLoad();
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

		// At this point we can release the resources associated with 'mContact'.
		if (mContact != null) {
			releaseResources(mContact);
			mContact = null;
		}		
		if(mContactObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(mContactObserver);
		}
	}
	
	@Override
	public void onCanceled(Contact data) {
		super.onCanceled(data);
		// The load has been canceled, so we should release the resources
		// associated with 'data'.
		releaseResources(data);
	}
	
	private class DataObserver extends ContentObserver {

		public DataObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			onContentChanged();
		}
	}

}
