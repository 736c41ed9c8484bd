package com.evletix.dialer.loaders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.AsyncTaskLoader;

import com.evletix.dialer.data.Contact;
import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.utilities.Log;

import java.util.List;

/**
 * Reads contacts from ContactsService's cached list. It binds to the service on start and reloads
 * when the service reports a changed list.
 */
public class DialerLoader extends AsyncTaskLoader<List<Contact>> {
	private static final String LOG_TAG = "DialerLoader";
	private boolean mIsBound;
	private ContactsService.OnContactListChangeListener mOnContactsChangedListener;
	
	public interface OnLoadListener {
		void onLoadStarted();
		void onLoadFinished();
	}
	
	private List<Contact> mContactList = null;
	private MyServiceConnection mConnection;
	private ContactsService mService;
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

	
	public DialerLoader(Context context) {
		super(context);
		
	}


	
	
	@Override
	public List<Contact> loadInBackground() {
		
		
		Log.i(LOG_TAG,"loadInBackground");
		// This may be null when the service has no list yet; deliverResult handles that case.
		return ContactsService.getCachedList();
	}

	public boolean loadAgain() {
		return mLoadAgain;
	}
	
	
	//DELIVER RESULT
	@Override
	public void deliverResult(List<Contact> data) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			Log.i(LOG_TAG, "loader is reset");
			releaseResources(data);
			return;
		}
		
		Log.i(LOG_TAG,"deliverResult: " + data);
		// For a null result, an idle bound service is asked to load contacts. The change
		// notification from the service then triggers another load.
		if(data == null) {
			
			if(mService == null) {
				Log.i(LOG_TAG, "Load finished received null and service is null.");
			} 
			if(mIsBound && mService != null && !mService.isLoading())  {
				Log.i(LOG_TAG, "Load finished received null and service is not loading contacts. Try to load again");
				mService.loadContacts();
			}
			if(!mIsBound) {
				Log.i(LOG_TAG, "Load finished received null and service is not bound.");
			}
			
			// Redelivers the last non-null list, which may itself be null. This skips the
			// isStarted check and does not notify mOnLoadListener.
			super.deliverResult(mContactList);		
		} else {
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
		
		// Binding happens once. The connection callback flags a change, which triggers the first
		// real load.
		if(!mIsBound) {
			bindService();
		}
		
		// Only a flagged change reloads; a start with no cached list does not load by itself.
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
			// Flagged so that the next start after a reset reloads.
			onContentChanged();
	}

		// The Loader is being reset, so we should stop monitoring for changes.
		if(mIsBound) {
			unbindService();
		}
	}

	@Override
	public void onCanceled(List<Contact> data) {
		super.onCanceled(data);
		// The load has been canceled, so we should release the resources
		// associated with 'data'.
		releaseResources(data);
	}
	
	/**
	 * mIsBound holds bindService's return value. If binding fails it stays false, and the next
	 * start tries again.
	 */
	void bindService() {
		if(!mIsBound) {
			mConnection = new MyServiceConnection();
			Intent intent = new Intent(getContext(), ContactsService.class); 
			mIsBound = getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	void unbindService() {
		// The listener is unregistered only while a service is connected; a binding is released
		// either way.
		if(mIsBound) {
			if(mService != null)
				mService.unregisterListener(mOnContactsChangedListener);
			getContext().unbindService(mConnection);	
		}
		mOnContactsChangedListener = null;
		mIsBound = false;
	}

	private class MyServiceConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(LOG_TAG, "serviceConnected");
			// The LocalBinder cast requires the service to run in this process.
			mService = ((ContactsService.LocalBinder)service).getService();


			//register listener to get notification about data changes
			mOnContactsChangedListener = new ContactsChangedListener();
			mService.registerListener(mOnContactsChangedListener);
			// The service is now reachable, so a load is started or flagged for the next start.
			onContentChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(LOG_TAG, "serviceDisconnected");
			// The binding itself stays in place. A reconnect calls onServiceConnected again, which
			// registers a new listener.
			mService.unregisterListener(mOnContactsChangedListener);
			mOnContactsChangedListener = null;
			mService = null;
		}
	}
	
	private class ContactsChangedListener implements
	ContactsService.OnContactListChangeListener {

		@Override
		public void onChanged() {
			Log.i(LOG_TAG, "Contacts changed");
			onContentChanged();
		}		
	}
}
