/*
 * Shows the call log from ContactsService as a swipeable list, with four toggles that show or hide
 * outgoing, unanswered outgoing, incoming and missed calls. The adapter keeps the full sorted list
 * and a filtered list built from it. Each toggle change sets one adapter flag, rebuilds the
 * filtered list with filter(), then calls notifyDataSetChanged so the list redraws. onCreate must
 * hand the adapter its data before the list first asks it for a count.
 */
package com.evletix.dialer;

import android.content.Context;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.evletix.dialer.classes.Call;
import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.views.CallHistoryView;
import com.evletix.dialer.views.MyToggleButton;
import com.evletix.dialer.views.SwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FullCallHistory extends SherlockActivity {

	private FullCallHistoryAdapter mCallAdapter;

	/**
	 * All four toggles share this listener and are told apart by view id. An id outside the four
	 * cases changes nothing.
	 */
	OnCheckedChangeListener onCheckedListener = new OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();

			switch (id) {
			case R.id.toggleOutgoing:
				mCallAdapter.showOutgoing = isChecked;
				mCallAdapter.filter();
				mCallAdapter.notifyDataSetChanged();
				break;
			case R.id.toggleOutgoingMissed:
				mCallAdapter.showOutgoingMissed = isChecked;
				mCallAdapter.filter();
				mCallAdapter.notifyDataSetChanged();
				break;
			case R.id.toggleIncoming:
				mCallAdapter.showIncoming = isChecked;
				mCallAdapter.filter();
				mCallAdapter.notifyDataSetChanged();
				break;
			case R.id.toggleMissed:
				mCallAdapter.showMissed = isChecked;
				mCallAdapter.filter();
				mCallAdapter.notifyDataSetChanged();
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_call_history);

		MyToggleButton out = (MyToggleButton) findViewById(R.id.toggleOutgoing);
		MyToggleButton outmiss = (MyToggleButton) findViewById(R.id.toggleOutgoingMissed);
		MyToggleButton inc = (MyToggleButton) findViewById(R.id.toggleIncoming);
		MyToggleButton miss = (MyToggleButton) findViewById(R.id.toggleMissed);
		SwipeListView lv = (SwipeListView) findViewById(R.id.callLogList);

		final int dark = 0xff333333;
		final int accent = 0x9939cfff;
		out.setColors(dark, accent, accent);
		outmiss.setColors(dark, accent, accent);
		inc.setColors(dark, accent, accent);
		miss.setColors(dark, accent, accent);

		// All four start checked, matching the adapter flags, which also default to true. They are
		// checked before the listener is attached, so no callback reaches mCallAdapter while it is
		// still null.
		out.setChecked(true);
		outmiss.setChecked(true);
		inc.setChecked(true);
		miss.setChecked(true);

		out.setOnCheckedChangeListener(onCheckedListener);
		outmiss.setOnCheckedChangeListener(onCheckedListener);
		inc.setOnCheckedChangeListener(onCheckedListener);
		miss.setOnCheckedChangeListener(onCheckedListener);

		// setList fills mCallsList, so it has to run before setAdapter; otherwise getCount would
		// read a null list.
		mCallAdapter = new FullCallHistoryAdapter(this);
		mCallAdapter.setList(ContactsService.getInstance().getFullCallLog());
		lv.setAdapter(mCallAdapter);
	}

	private class FullCallHistoryAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * mCallsList is rebuilt from mAllCalls by each filter() call, and it is the list the view
		 * actually shows.
		 */
		private List<Call> mCallsList;
		private List<Call> mAllCalls;
		public boolean showOutgoing = true;
		public boolean showOutgoingMissed = true;
		public boolean showIncoming = true;
		public boolean showMissed = true;

		public FullCallHistoryAdapter(Context context) {
			mContext = context;
		}

		// Keeps the calls of each shown type; an outgoing call of 0 s counts as outgoing missed.
		public void filter() {
			mCallsList = new ArrayList<Call>();
			// The four tests exclude each other by type and by a duration above or equal to zero,
			// so a call is added at most once. For example, an outgoing call of 0 s is dropped
			// when only showOutgoing is on.
			for (Call call : mAllCalls) {
				if (showOutgoing && call.type == CallLog.Calls.OUTGOING_TYPE && call.duration > 0)
					mCallsList.add(call);
				if (showOutgoingMissed && call.type == CallLog.Calls.OUTGOING_TYPE && call.duration == 0)
					mCallsList.add(call);
				if (showIncoming && call.type == CallLog.Calls.INCOMING_TYPE)
					mCallsList.add(call);
				if (showMissed && call.type == CallLog.Calls.MISSED_TYPE)
					mCallsList.add(call);
			}
		}

		public int getCount() {
			return mCallsList.size();
		}

		public Object getItem(int i) {
			return mCallsList.get(i);
		}

		/**
		 * Uses the call's date as its id, so two calls with the same date share one id.
		 */
		public long getItemId(int i) {
			return mCallsList.get(i).date;
		}

		/**
		 * Reuses a recycled row when one is passed in and only builds a new CallHistoryView
		 * otherwise. The row's data always comes from a fresh CallLogItem, so no state carries
		 * over between positions.
		 */
		public View getView(int i, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = new CallHistoryView(mContext,
						R.style.contact_view_ics);

			CallHistoryView v = ((CallHistoryView) convertView);
			Call call = mCallsList.get(i);
			CallHistory.CallLogItem item = new CallHistory.CallLogItem();
			item.number = call.number.number;
			item.dateDay = call.dayHuman;
			item.dateTime = call.timeHuman;
			item.duration = call.duration;
			item.durationString = call.durationHuman;
			item.type = call.type;
			item.dateOrg = call.date;
			v.setCallLog(item);
			v.setShowBar(true);

			return convertView;
		}

		/**
		 * Sorts the given list in place by Call's own ordering, then filters it with the current
		 * flags and redraws.
		 */
		public void setList(List<Call> fullCallLog) {
			mAllCalls = fullCallLog;
			Collections.sort(mAllCalls);
			filter();
			notifyDataSetChanged();
		}
	}
}
