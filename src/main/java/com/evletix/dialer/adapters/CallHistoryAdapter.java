/*
 * Shows a call log as a sectioned list: the full list passed to setList is filtered by call type
 * into a working list, and consecutive calls with the same dateDay are grouped under a header row
 * showing the day and its call count. updateSessionCache builds two position maps, one from
 * adapter positions to headers and one to indexes in the filtered list, and getCount, getItem,
 * getView and the enable checks all read those maps. Changes to the show flags take effect only
 * after filter runs again. Header rows are plain TextViews and call rows are CallHistoryViews,
 * kept apart by the two view types.
 */
package com.evletix.dialer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.dialer.CallHistory;
import com.evletix.dialer.R;
import com.evletix.dialer.drawables.IncomingDrawable;
import com.evletix.dialer.drawables.MissedDrawable;
import com.evletix.dialer.drawables.OutgoingDrawable;
import com.evletix.dialer.drawables.OutgoingMissedDrawable;
import com.evletix.dialer.views.CallHistoryView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallHistoryAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Filtered calls that are shown; values in itemPositions index into this list.
	 */
	private List<CallHistory.CallLogItem> list;
	/**
	 * Unfiltered calls from setList, which each filter pass reads.
	 */
	private List<CallHistory.CallLogItem> orgList;
	private LayoutInflater mInflater;
	private Drawable incomingDrawable;
	private Drawable outgoingDrawable;
	private Drawable outgoingMissedDrawable;
	private Drawable missedDrawable;
	/**
	 * Two row types: 0 for day headers, 1 for calls.
	 */
	private int viewTypeCount = 2;
	/**
	 * When true, the color fields below are applied to call rows as they are created.
	 */
	public boolean customTheme = false;
    /**
     * LinkedHashMap keeps entries in the order positions were assigned.
     */
    private final Map<Integer, Section> sectionPositions = new LinkedHashMap<Integer, Section>();
    private final Map<Integer, Integer> itemPositions = new LinkedHashMap<Integer, Integer>();

    public int numberColor;
    public int dateColor;
    public int durColor;
    public int appTheme = R.style.contact_view_ics;
    /**
     * Its HSV brightness decides the header colors.
     */
    public int appBackgroundColor = 0;
    public int backgroundColor;
    public int backgroundSelectedColor;
    public boolean showOutgoing = true;
    public boolean showOutgoingMissed = true;
    public boolean showIncoming = true;
    public boolean showMissed = true;
    
	
	private class Section{
		String sectionString;
		int sectionItemsCount;
	}
	
	public CallHistoryAdapter(Activity context){
		activity = context;
		mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		incomingDrawable = new IncomingDrawable(getDipInt(2));
		outgoingDrawable = new OutgoingDrawable(getDipInt(2));
		outgoingMissedDrawable = new OutgoingMissedDrawable(getDipInt(2));
		missedDrawable = new MissedDrawable(getDipInt(2));
	}
	
	static class ViewHolder {
        TextView number;
        TextView date;
        TextView duration;
        ImageView type;
    }
	
	/**
	 * Converts dp to pixels for the current display and truncates, so 8 dp at density 1.5 gives
	 * 12.
	 */
	private int getDipInt(int val){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        		val,
        		activity.getResources().getDisplayMetrics());
	}

	@Override
	public int getCount() {
		// Every header and every call takes one position, so 3 calls over 2 days give 5 positions.
		return sectionPositions.size() + itemPositions.size();
	}
	
	public int itemsCount(){
		return itemPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return sectionPositions.containsKey(position) ? sectionPositions.get(position) : list.get(itemPositions.get(position));
	}
	
	public CallHistory.CallLogItem getCall(int position) {
		// Returns null for a header position instead of the header.
		return sectionPositions.containsKey(position) ? null : list.get(itemPositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Compares a call's day string with the current header's; the first call is compared against
	 * no header.
	 */
	private boolean isTheSame(Section s, String str){
        if (s == null)
        	return str == null;
        return s.sectionString.equals(str);
    }
	
	// Maps adapter positions to day headers and to indexes in the filtered list
	private synchronized void updateSessionCache(){
		// Positions are assigned in one pass: a header takes a position whenever the day differs
		// from the previous call's, then the call takes the next one. For days A, A, B: header A
		// at 0, calls at 1 and 2, header B at 3, call at 4; A's count becomes 2 when B starts and
		// B's becomes 1 at the last call. A day that reappears after another day gets a second
		// header.
		int code = 0;
		Section prevSection = null;
		int count = list.size();
		int curCount = 0;
        sectionPositions.clear();
        itemPositions.clear();
		for(int i=0;i<count;i++){
			curCount++;
			CallHistory.CallLogItem tmp = list.get(i);
			if(!isTheSame(prevSection, tmp.dateDay)){
				if(prevSection != null){
					prevSection.sectionItemsCount = curCount;
				}
				prevSection = new Section();
				prevSection.sectionString = tmp.dateDay;
				sectionPositions.put(code, prevSection);
				code++;
				curCount = 0;
			}
			// The last section is never closed by a new header, so its size is set here, with the
			// +1 counting the current call.
			if(i == count - 1){
				prevSection.sectionItemsCount = curCount+1;
			}
			itemPositions.put(code, i);
			code++;
		}
	}

	@Override
    public int getItemViewType(int position) {
        // Any position not in the header map is treated as a call row.
        return sectionPositions.containsKey(position) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked.
        return !sectionPositions.containsKey(position);
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type == 0){
			if(convertView == null){
				TextView tv = new TextView(activity);
				tv.setPadding(getDipInt(8), getDipInt(2), 0, getDipInt(2));
				// 12 sp is converted to pixels and then set in pixels, so the header text follows
				// the user's font scale.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
		           		activity.getResources().getDisplayMetrics()));
				float[] hsv = new float[3];
				Color.colorToHSV(appBackgroundColor, hsv);
				// A bright app background (HSV value above 0.5) gets dark text on light grey
				// headers; otherwise the colors are reversed.
				if(hsv[2] > 0.5f){
					tv.setTextColor(0xff333333);
					tv.setBackgroundColor(0xffdddddd);
				}else{
					tv.setTextColor(0xffdddddd);
					tv.setBackgroundColor(0xff333333);
				}
				convertView = tv;
			}
			TextView tv = (TextView)convertView;
			Section s = sectionPositions.get(position);
			tv.setText(s.sectionString + " ("+s.sectionItemsCount+")");
		}else{
			if(convertView == null){
				// Custom colors are set only when a call row is created, so recycled rows keep the
				// colors they were built with.
				convertView = new CallHistoryView(activity, appTheme);
				if(customTheme){
					CallHistoryView tmp = (CallHistoryView) convertView;
					tmp.setNameColor(numberColor);
					tmp.setNumberColor(dateColor);
					tmp.setDateColor(durColor);
					tmp.setBackgroundColor(backgroundColor, backgroundSelectedColor);
				}
			}
			CallHistoryView tmp = (CallHistoryView) convertView;
			CallHistory.CallLogItem callLog = list.get(itemPositions.get(position));
			tmp.setCallLog(callLog);
			tmp.setShowBar(true);
		}
		return convertView;
	}
	
	/**
	 * The list is filtered at once, so the show flags must be set before this call or filter must
	 * be called again.
	 */
	public void setList(List<CallHistory.CallLogItem> cList){
		orgList = cList;
		filter();
	}
	
	/**
	 * Rebuilds the working list from orgList in its order; each call matches at most one
	 * condition, since outgoing calls split on zero versus positive duration. It rebuilds the
	 * position maps but does not call notifyDataSetChanged.
	 */
	public void filter(){
		list = new ArrayList<CallHistory.CallLogItem>();
		for(CallHistory.CallLogItem item:orgList){
			if(showOutgoing && item.type == CallLog.Calls.OUTGOING_TYPE && item.duration>0)
				list.add(item);
			if(showOutgoingMissed && item.type == CallLog.Calls.OUTGOING_TYPE && item.duration==0)
				list.add(item);
			if(showIncoming && item.type == CallLog.Calls.INCOMING_TYPE)
				list.add(item);
			if(showMissed && item.type == CallLog.Calls.MISSED_TYPE)
				list.add(item);
		}
		updateSessionCache();
	}

}
