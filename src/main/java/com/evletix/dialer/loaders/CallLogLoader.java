package com.evletix.dialer.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.content.AsyncTaskLoader;

import com.evletix.dialer.R;
import com.evletix.dialer.data.CallLogCRUD;
import com.evletix.dialer.data.CallLogItem;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.data.collector.ContactsCollector;
import com.evletix.dialer.data.collector.QueryHelper;
import com.evletix.dialer.services.ContactsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the call log entries for one contact's numbers, or for numbers given through setNumbers,
 * sorted by CallLogItem's natural order. It reloads whenever the system call log changes.
 */
public class CallLogLoader extends AsyncTaskLoader<List<CallLogItem>> {
	private static final String LOG_TAG = "CallLogLoader";
	
	public interface OnLoadListener {
		void onLoadStarted();
		void onLoadFinished();
	}
	
	
	private final Uri mContactUri;
	private List<CallLogItem> mCallLogList;
	private List<String> mPhoneNumbers = null;
	private OnLoadListener mOnLoadListener;
	private DataObserver mCallsObserver;
	
	/**
	 * A non-empty list set here replaces the contact's numbers entirely in the query. An empty
	 * list is ignored.
	 */
	public void setNumbers(ArrayList<String> ceveralNumbers) {
		mPhoneNumbers  = ceveralNumbers;
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
		
	}

	
	public CallLogLoader(Context context, Uri contactUri) {
		super(context);
		mContactUri = contactUri;
	}
	
	@Override
	public List<CallLogItem> loadInBackground() {
		List<String> phones = new ArrayList<String>();
		
		Contact contact = ContactsService.getContact(mContactUri);
				
		// Numbers starting with "-" are kept as they are. All other numbers go through
		// stripSeparators before they are used in the IN condition.
		if(mContactUri != null && contact != null && contact.getPhoneNumbers() != null) {
			for(PhoneNumber n : contact.getPhoneNumbers()) {
				phones.add(n.toString().startsWith("-") ? n.toString() : ContactsCollector.stripSeparators(n.toString()));
			}
		}
			
		// This runs after the contact's numbers are collected, so any list from setNumbers wins
		// over them.
		if(mPhoneNumbers != null && mPhoneNumbers.size() > 0) {
			phones =  mPhoneNumbers;
		}
		
		QueryHelper helper = new QueryHelper();
		helper.addInCondition(CallLog.Calls.NUMBER, phones);
		CallLogCRUD.CallLogResult callLogResult = CallLogCRUD.collect(getContext(), helper.getConditions(), helper.getArgs(), false);
		
		List<CallLogItem> callLogItems = new ArrayList<CallLogItem>();
		
		HashMap<String,PhoneNumber> numbers = new HashMap<String, PhoneNumber>() ;
		
		if(callLogResult != null && callLogResult.calls != null) {
		
			for(CallLogItem cli : callLogResult.calls.values()) {
				cli.setupDisplayDateTime(getContext());
				// Numbers starting with "-" are shown as the "unknown" string. This happens before
				// the label lookup, so the lookup below uses that text.
				if(cli.getNumber().startsWith("-")) {
					cli.setNumber(getContext().getString(R.string.unknown));
				}

				//get PhoneNumber object to retrieve label
				PhoneNumber number = numbers.get(cli.getNumber());				
				if(number == null && contact != null) {
					number = contact.getMatchingNumber(cli.getNumber());
					if(number != null) {
						numbers.put(cli.getNumber(),number);
					}
					
				} 
				// On a match, the contact's own number text and type replace what the call log
				// holds.
				if(number != null) {
					cli.setNumberType(number.getType());
					cli.setNumber(number.getNumber());
				}
				callLogItems.add(cli);
			}
		}
		
		Collections.sort(callLogItems);
		return callLogItems;
	}

	//DELIVER RESULT
	@Override
	public void deliverResult(List<CallLogItem> data) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			releaseResources(data);
			return;
		}

		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		List<CallLogItem> oldData = mCallLogList;
		mCallLogList = data;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(data);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
		
		// The listener is told the load finished even when the loader is not started and nothing
		// reached the client.
		if(mOnLoadListener != null) {			
			mOnLoadListener.onLoadFinished();
		}
	}
	
	private void releaseResources(List<CallLogItem> data) {
	}
	
	//START LOADING
	@Override
	protected void onStartLoading() {	
		if(mOnLoadListener != null ) {
			mOnLoadListener.onLoadStarted();
		}
		
		// A cached list is delivered at once, after onLoadStarted, so a listener sees started and
		// then finished without a query.
		if(mCallLogList != null) {
			deliverResult(mCallLogList);
		} 

		// Registered on the first start after creation or reset, and watches all descendants of
		// the calls URI. onChange is posted to this (main) thread.
		if(mCallsObserver == null) {
			mCallsObserver = new DataObserver(new Handler());
			getContext().getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, mCallsObserver);
		}
		

		// Reload if the call log changed while stopped, or if nothing has been loaded yet.
		if (takeContentChanged() || mCallLogList == null) {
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

		// At this point we can release the resources associated with 'mCallLogList'.
		if (mCallLogList != null) {
			releaseResources(mCallLogList);
			mCallLogList = null;
		}
		
		// The Loader is being reset, so we should stop monitoring for changes.
		if(mCallsObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(mCallsObserver);
			mCallsObserver = null;
		}

	}
	
	@Override
	public void onCanceled(List<CallLogItem> data) {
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
