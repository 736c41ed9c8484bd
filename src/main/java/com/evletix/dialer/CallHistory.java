/*
 * Shows the call log entries for one contact's phone numbers, which arrive in the launching
 * intent, styled by the "appTheme" preference and filterable by call type through four toggle
 * buttons. onCreate picks a theme and colors, then builds a CallLogList. That list queries the
 * system call log and formats each row, and its rows go to a CallHistoryAdapter. Toggles set the
 * adapter's filter flags and rerun its filter. Long-press or swipe deletes an entry through the
 * content resolver and then calls refresh, which requeries, rebinds and updates the count in the
 * header. CallLogList formats dates with the activity's formatTime and data fields, so those must
 * be set before any query.
 */
package com.evletix.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.dialer.adapters.CallHistoryAdapter;
import com.evletix.dialer.utils.Settings;
import com.evletix.dialer.utils.SettingsXMLHandler;
import com.evletix.dialer.views.MyToggleButton;
import com.evletix.dialer.views.SwipeListView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CallHistory extends Activity {
	
	public CallHistoryAdapter callAdapter;
	/**
	 * Style handed to the adapter; the default is replaced in onCreate by the style matching the
	 * chosen theme.
	 */
	public int 			adTheme 	= 	R.style.contact_view_ics;
	private DateFormat 	formatTime;
	/**
	 * Single Date reused by every CallLogList formatting call instead of allocating one per row.
	 */
	private Date 		data;
	private String 		contactName;
	private TextView 	contactNameView;
	public CallLogList 	list;
	/**
	 * Stays null unless "appTheme" names a custom theme whose settings.xml was parsed; when
	 * non-null, onCreate applies its colors to the header and adapter.
	 */
	private Settings 	settings 	= 	null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    formatTime 		= 	android.text.format.DateFormat.getTimeFormat(this);
	    data 			= 	new Date();
	    SharedPreferences 	prefs 				= 	PreferenceManager.getDefaultSharedPreferences(this);
		boolean 			allowOrientation 	= 	prefs.getBoolean("allowOrientationChange", false);
		// Portrait is forced unless the user enabled orientation changes.
		if (!allowOrientation) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		int 				backgroundColor 	= 	0,
							selectedColor 		= 	0;
		// The five built-in keys map straight to a style, an adapter style and two colors; any
		// other value is taken as the name of a custom theme folder for readSettings.
		String 				st 					= 	prefs.getString("appTheme", "");
		if (st.equals("light"))			{
			// setTheme runs before setContentView further down, so the layout is inflated with the
			// chosen theme.
			setTheme(R.style.Theme_Light); 	
			adTheme = R.style.contact_view_lt;
			backgroundColor 	= 	0xffffffff;
			selectedColor 		= 	0xff53BFD6;
		} else if (st.equals("dark"))	{
			setTheme(R.style.Theme_Dark);
			adTheme = R.style.contact_view_dk;
			backgroundColor 	= 	0xff000000;
			selectedColor 		= 	0xff6BAA10;
		} else if (st.equals("black"))	{
			setTheme(R.style.Theme_Black); 
			adTheme = R.style.contact_view_bl;
			backgroundColor 	= 	0xff000000;
			selectedColor 		= 	0xff632175;
		} else if (st.equals("ics"))	{
			setTheme(R.style.Theme_ICS); 
			adTheme = R.style.contact_view_ics;
			backgroundColor 	= 	0xff000000;
			selectedColor 		= 	0x9939CFFF;
		} else if (st.equals("jp")) 	{
			setTheme(R.style.Theme_JP); 
			adTheme = R.style.contact_view_jp;
			backgroundColor 	= 	0xff000000;
			selectedColor 		= 	0xff29D61A;
		} else {
			// For a custom theme, only the selected color comes from settings; baseAppTheme picks
			// the style and background. If baseAppTheme matches none of the five keys, no theme is
			// set and backgroundColor stays 0.
			settings 			= 	readSettings(st);
			if (settings != null) {
				selectedColor 	= 	settings.listBackgroundSelectedColor;
				if (settings.baseAppTheme.equals("light"))			{ 
					setTheme(R.style.Theme_Light);
					adTheme = R.style.contact_view_lt;
					backgroundColor 	= 	0xffffffff;
				} else if (settings.baseAppTheme.equals("dark"))	{ 
					setTheme(R.style.Theme_Dark); 
					adTheme = R.style.contact_view_dk;
					backgroundColor 	= 	0xff000000;
				} else if (settings.baseAppTheme.equals("black")) 	{ 
					setTheme(R.style.Theme_Black); 
					adTheme = R.style.contact_view_bl;
					backgroundColor 	= 	0xff000000;
				} else if (settings.baseAppTheme.equals("ics")) 	{ 
					setTheme(R.style.Theme_ICS); 
					adTheme = R.style.contact_view_ics;
					backgroundColor 	= 	0xff000000;
				} else if (settings.baseAppTheme.equals("jp")) 	{ 
					setTheme(R.style.Theme_JP); 
					adTheme = R.style.contact_view_jp;
					backgroundColor 	= 	0xff000000;
				}
			} else {
				// When the settings file cannot be read, falls back to the same values as the
				// "ics" theme.
				setTheme(R.style.Theme_ICS); 
				adTheme = R.style.contact_view_ics;
				backgroundColor 	= 	0xff000000;
				selectedColor 		= 	0x9939CFFF;
			}
		}
		// The intent must carry extras holding "contactName" and "numberList"; the photo is read
		// as a parcelable extra.
		Bundle 				bundle 				= 	getIntent().getExtras();
	    contactName 							= 	bundle.getString("contactName");
	    String[] 			numList 			= 	bundle.getStringArray("numberList");
	    Bitmap 				contactPhoto 		= 	getIntent().getParcelableExtra("contactPhoto");
	    setContentView(R.layout.call_history);
	    contactNameView 						= 	(TextView) 			findViewById(R.id.NameTextLog);
	    ImageView 			contactPhotoView 	= 	(ImageView) 		findViewById(R.id.PhotoContactLog);
		SwipeListView 		listView 			= 	(SwipeListView) 	findViewById(R.id.callLogList);
		View 				root 				= 	(View) 				findViewById(R.id.RelativeLayoutLog);
		MyToggleButton 		toggleOutgoing 		=	(MyToggleButton) 	findViewById(R.id.toggleOutgoing);
		MyToggleButton 		toggleOutgoingMissed=	(MyToggleButton) 	findViewById(R.id.toggleOutgoingMissed);
		MyToggleButton 		toggleIncoming 		=	(MyToggleButton) 	findViewById(R.id.toggleIncoming);
		MyToggleButton 		toggleMissed 		=	(MyToggleButton) 	findViewById(R.id.toggleMissed);
		
		// All four call types start shown. Checked states are set before the listeners are
		// attached, so onCheckedListener cannot run while callAdapter is still null.
		toggleOutgoing.setChecked(true);
		toggleOutgoingMissed.setChecked(true);
		toggleIncoming.setChecked(true);
		toggleMissed.setChecked(true);
		
		toggleOutgoing.setOnCheckedChangeListener(onCheckedListener);
		toggleOutgoingMissed.setOnCheckedChangeListener(onCheckedListener);
		toggleIncoming.setOnCheckedChangeListener(onCheckedListener);
		toggleMissed.setOnCheckedChangeListener(onCheckedListener);
		
		// The HSV value (brightness) of the background picks the unchecked toggle color. A
		// background of 0xffffffff has value 1.0 and takes the first branch; 0xff000000, or 0 from
		// an unmatched custom base, has value 0 and takes the second.
		float[] hsv = new float[3];
	    Color.colorToHSV(backgroundColor, hsv);
	    if (hsv[2] > 0.5f) {
			toggleOutgoing.setColors(0xffdddddd, selectedColor, selectedColor);
			toggleOutgoingMissed.setColors(0xffdddddd, selectedColor, selectedColor);
			toggleIncoming.setColors(0xffdddddd, selectedColor, selectedColor);
			toggleMissed.setColors(0xffdddddd, selectedColor, selectedColor);
	    } else {
			toggleOutgoing.setColors(0xff333333, selectedColor, selectedColor);
			toggleOutgoingMissed.setColors(0xff333333, selectedColor, selectedColor);
			toggleIncoming.setColors(0xff333333, selectedColor, selectedColor);
			toggleMissed.setColors(0xff333333, selectedColor, selectedColor);
	    }
	    
		contactPhotoView.setImageBitmap(contactPhoto);
		// The log is queried before the adapter is made, so the adapter starts with the full list.
		list = new CallLogList(this, numList);
		list.getCallLog();
		callAdapter = new CallHistoryAdapter(this);
		callAdapter.setList(list.getList());
		callAdapter.appTheme = adTheme;
		callAdapter.appBackgroundColor = backgroundColor;
		if (settings != null) {
			// The custom background is applied unless the base is "ics" with background 0; in that
			// case the theme's own background stays.
			if (!(settings.baseAppTheme.equals("ics") && settings.appColorBackground == 0)) {
				root.setBackgroundColor(settings.appColorBackground);
				callAdapter.appBackgroundColor = settings.appColorBackground;
			}
			callAdapter.numberColor 		= 	settings.listNameColor;
			callAdapter.dateColor 			= 	settings.listNumberColor;
			callAdapter.durColor 			= 	settings.listTimeColor;
			callAdapter.backgroundSelectedColor = settings.listBackgroundSelectedColor;
			callAdapter.backgroundColor 	= 	settings.listBackgroundColor;
			callAdapter.customTheme 		= 	true;
			contactNameView.setTextColor(settings.listNameColor); 
			// Removes the theme-supplied backgrounds behind the header name and photo.
			contactNameView.setBackgroundDrawable(null);
			contactPhotoView.setBackgroundDrawable(null);
		}
		listView.setAdapter(callAdapter);
		// At start every toggle is on, so list.size() is used as the shown count. Later updates
		// use the adapter's itemsCount instead.
		contactNameView.setText(contactName + " ("+ list.size() +")");
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    	// The row position is passed to callAdapter.getCall, so it indexes the adapter's rows.
	    	final int callLogNum = position;
			final CharSequence[] items = { getString(R.string.removeThisCallLog) };
			final String removeCall = getString(R.string.removeCall);
	    	AlertDialog.Builder 	builder 	= 	new AlertDialog.Builder(CallHistory.this);
	        builder.setTitle(removeCall);   
	        builder.setItems(items, new DialogInterface.OnClickListener() {  
	    	
	        public void onClick(DialogInterface dialog, int item) {
	           // Deletes by the call's raw timestamp in milliseconds, so every call log row whose
	           // date equals that value is removed. refresh then requeries.
	           getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date=" + callAdapter.getCall(callLogNum).dateOrg, null);
	           refresh();
	        }  
	    	});  
	        AlertDialog accountsAlert 	= 	builder.create();  
	        accountsAlert.show();  
			return true;
		}
		});	
		listView.setOnItemSwipeListener(new SwipeListView.OnItemSwipeListener() {
	    	
			public void onItemSwipe(int position) {
				final int callLogNum 	= 	position;
				// Swipe asks for confirmation first; only the positive button deletes, using the
				// same date match as the long-press path.
				new AlertDialog.Builder(CallHistory.this)
			    .setTitle("Remove")
			    .setMessage("Do you want to remove that call log??")
			    .setPositiveButton(getString(R.string.log_pos), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date=" + callAdapter.getCall(callLogNum).dateOrg, null);
			        	refresh();
			        }
			    })
			    .setNegativeButton(getString(R.string.log_neg), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Closes the dialog without touching the log.
			        	dialog.cancel();
			        }
			    })
			    .create()
			    .show();
			}
		});	
		callAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reruns the query into the same list object, hands it to the adapter, and shows the adapter's
	 * item count in the header.
	 */
	public void refresh() {
		list.getCallLog();
		callAdapter.setList(list.getList());
		callAdapter.notifyDataSetChanged();
		contactNameView.setText(contactName+" ("+ callAdapter.itemsCount() +")");
	}
	

	/**
	 * Parses filesDir/<settingsName>/settings.xml with SettingsXMLHandler. Any exception, such as
	 * a missing file or bad XML, gives null, and onCreate then uses the "ics" fallback.
	 */
	private Settings readSettings(String settingsName) {
		Settings ret;
		try {
			SAXParserFactory 	spf 				= 	SAXParserFactory.newInstance();
			SAXParser 			sp 					= 	spf.newSAXParser();
			XMLReader 			xr 					= 	sp.getXMLReader();
			// Do not resolve external entities; ignore parsers that lack these features
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			File 				file 				= 	new File(this.getFilesDir() + "/" + settingsName + "/settings.xml");
			FileInputStream 	fis 				= 	new FileInputStream(file);
			SettingsXMLHandler 	settingsXMLHandler 	= 	new SettingsXMLHandler();
			xr.setContentHandler(settingsXMLHandler);
			xr.parse(new InputSource(fis));
			ret = settingsXMLHandler.getSettings();
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Each toggle sets its matching adapter flag, refilters, redraws and updates the count beside
	 * the name. An id not in the switch does nothing.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {        
	     @Override
	     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	switch(buttonView.getId()) {    
		    	case(R.id.toggleOutgoing) : { 
		    		callAdapter.showOutgoing = isChecked;
		    		callAdapter.filter();
				    callAdapter.notifyDataSetChanged();
					contactNameView.setText(contactName+" ("+ callAdapter.itemsCount() +")");
		    	} break; 
		    	case(R.id.toggleOutgoingMissed) : { 
		    		callAdapter.showOutgoingMissed = isChecked;
		    		callAdapter.filter();
				    callAdapter.notifyDataSetChanged();
					contactNameView.setText(contactName+" ("+ callAdapter.itemsCount() +")");
		    	} break; 
		    	case(R.id.toggleIncoming) : { 
		    		callAdapter.showIncoming = isChecked;
		    		callAdapter.filter();
				    callAdapter.notifyDataSetChanged();
					contactNameView.setText(contactName+" ("+ callAdapter.itemsCount() +")");
		    	} break; 
		    	case(R.id.toggleMissed) : { 
		    		callAdapter.showMissed = isChecked;
		    		callAdapter.filter();
				    callAdapter.notifyDataSetChanged();
					contactNameView.setText(contactName+" ("+ callAdapter.itemsCount() +")");
		    	} break; 
	    	}
	     }        
	 };
	 /**
	  * One formatted call log row. dateOrg holds the raw date in milliseconds and is the key used
	  * for deletion. duration is the call log's DURATION value in seconds. type is the raw
	  * CallLog.Calls.TYPE value used for filtering.
	  */
	 public static class CallLogItem{
		 public String 	number;
		 public String 	dateDay;
		 public String 	dateTime;
		 public long 	duration;
		 public String 	durationString;
		 public int  	type;
		 public long 	dateOrg; 
	 }
	
	/**
	 * Inner (non-static) class, because its formatting uses the activity's formatTime and data
	 * fields.
	 */
	public class CallLogList {
		
		
		private Activity 	activity;
		private List<CallLogItem> 	list;
		private String[] 	numList;
		/**
		 * currentDay and currentYear are captured once, when the list is constructed; every later
		 * query compares call dates against that day.
		 */
		private int 		currentDay;
		private Time 		tempTime;
		private int 		currentYear;
		/**
		 * Localized labels for number types and relative days, loaded once in the constructor.
		 */
		private String 		mobile 		= "", home 	= "", work 	= "", other = "", days_ago = "", today = "",
							yesterday 	= "", week_ago 	= "";
		
		
		public CallLogList(Activity activity, String[] m_numList) {
			this.activity 	= 	activity;
			numList 		= 	m_numList;					
			mobile 			= 	activity.getString(R.string.mobile);
			home 			= 	activity.getString(R.string.home);
			work 			= 	activity.getString(R.string.work);
			other 			= 	activity.getString(R.string.other);
			days_ago 		= 	activity.getString(R.string.days_ago);
			today 			= 	activity.getString(R.string.today);
			yesterday 		= 	activity.getString(R.string.yesterday);
			week_ago 		= 	activity.getString(R.string.week_ago);
			this.list 		= 	new ArrayList<CallLogItem>();
			Time t 			= 	new Time();
			t.set(System.currentTimeMillis());
			currentDay 		= 	t.yearDay;
			currentYear 	= 	t.year;
			tempTime 		= 	new Time();
		}
		public void getCallLog() {
	        // Clears and refills the same list instance, so references already handed to the
	        // adapter see the new rows.
	        list.clear();
	        Uri 	callLogUri 		= 	CallLog.Calls.CONTENT_URI;
	        String[] 	PROJECTION 	= 	new String[] { CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.TYPE };
	        String 		phoneNum 	= 	"";
	        String 		SEL 		= 	"";
	        String[] 	selArgs 	= 	new String[numList.length];
	        // Adds one "number = ? OR " per number and binds each number as an argument. substring
	        // then drops the trailing " OR " (4 characters). With two numbers the selection
	        // becomes "number = ? OR number = ?".
	        for (int i = 0; i < numList.length; i++) {SEL += "number = ? OR "; selArgs[i] = String.valueOf(numList[i]);}
	        String 		SELECTION 	= 	SEL.substring(0, SEL.length()-4); 
			// DEFAULT_SORT_ORDER lists the newest calls first.
			Cursor calls = activity.getContentResolver().query(callLogUri, PROJECTION, SELECTION, selArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
			if (calls != null) 
	        {
				while (calls.moveToNext()) 
	            {
					CallLogItem call 	= 	new CallLogItem();
					// Column indexes follow PROJECTION: 0 cached number type, 1 date, 2 duration,
					// 3 number, 4 call type.
					phoneNum 			= 	calls.getString(3);
					int type 			= 	calls.getInt(0);
	            	// The number is prefixed with its cached type label, for example "<mobile
	            	// label>: <number>". Any type other than home, mobile or work gets the "other"
	            	// label.
	            	if (type == Phone.TYPE_HOME) 			phoneNum = home + ": " 		+ phoneNum;
	            	else if (type == Phone.TYPE_MOBILE) 	phoneNum = mobile + ": "	 	+ phoneNum;
	            	else if (type == Phone.TYPE_WORK)		phoneNum = work + ": " 		+ phoneNum;
	            	else 					phoneNum = other + ": " 	+ phoneNum;
	            	call.number 		= 	phoneNum;
	            	call.dateOrg 		= 	calls.getLong(1);
	            	call.dateDay 		= 	dateToStringDay(calls.getLong(1));
	            	call.dateTime 		= 	dateToStringTime(calls.getLong(1));
	            	call.type 			= 	calls.getInt(4);
	            	call.duration 		= 	calls.getLong(2);
	            	call.durationString = durationToString(call.duration);
		            list.add(call);
	            }
		        // The cursor is closed only on the non-null path, since a null result has nothing
		        // to close.
		        calls.close();
	        }
		}
		public int size() {
			return list.size();
		}
		public List<CallLogItem> getList() {
			return list;
		}
		/**
		 * Returns a relative day label plus the time. A call in another year, or more than seven
		 * days back, gets a short month and day. Day differences are counted within the year: with
		 * currentDay 100, a call on day 98 gives days_ago formatted with 2, and day 93 gives
		 * week_ago.
		 */
		public String dateToString(long date) {
			data.setTime(date);
	    	tempTime.set(date);
			int 	callDay 	= 	tempTime.yearDay;
			int 	callYear 	= 	tempTime.year;
			String 	callDateTime;
			if (currentYear != callYear)
				callDateTime 	= 	android.text.format.DateUtils.getMonthString (tempTime.month, android.text.format.DateUtils.LENGTH_SHORT) + " " + tempTime.monthDay + ", " + formatTime.format(data);
			else if (currentDay == callDay)
				callDateTime 	= 	today + ", " + formatTime.format(data);
			else if (currentDay == callDay+1)
				callDateTime 	= 	yesterday + ", " + formatTime.format(data);
			else if (currentDay == callDay+2)
				callDateTime 	= 	String.format(days_ago, 2) + ", " + formatTime.format(data);
			else if (currentDay == callDay+3)
				callDateTime 	= 	String.format(days_ago, 3) + ", " + formatTime.format(data);
			else if (currentDay == callDay+4)
				callDateTime 	= 	String.format(days_ago, 4) + ", " + formatTime.format(data);
			else if (currentDay == callDay+5)
				callDateTime 	= 	String.format(days_ago, 5) + ", " + formatTime.format(data);
			else if (currentDay == callDay+6)
				callDateTime 	= 	String.format(days_ago, 6) + ", " + formatTime.format(data);
			else if (currentDay == callDay+7)
				callDateTime 	= 	week_ago + ", " + formatTime.format(data);
			else
				callDateTime 	= 	android.text.format.DateUtils.getMonthString (tempTime.month, android.text.format.DateUtils.LENGTH_SHORT) + " " + tempTime.monthDay + ", " + formatTime.format(data);
			return callDateTime;
		}
		/**
		 * Same day selection as dateToString, without the time part.
		 */
		public String dateToStringDay(long date) {
			data.setTime(date);
	    	tempTime.set(date);
			int 	callDay 	= 	tempTime.yearDay;
			int 	callYear 	= 	tempTime.year;
			String 	callDateTime;
			if (currentYear != callYear)
				callDateTime 	= 	android.text.format.DateUtils.getMonthString (tempTime.month, android.text.format.DateUtils.LENGTH_SHORT) + " " + tempTime.monthDay;
			else if (currentDay == callDay)
				callDateTime 	= 	today;
			else if (currentDay == callDay+1)
				callDateTime 	= 	yesterday;
			else if (currentDay == callDay+2)
				callDateTime 	= 	String.format(days_ago, 2);
			else if (currentDay == callDay+3)
				callDateTime 	= 	String.format(days_ago, 3);
			else if (currentDay == callDay+4)
				callDateTime 	= 	String.format(days_ago, 4);
			else if (currentDay == callDay+5)
				callDateTime 	= 	String.format(days_ago, 5);
			else if (currentDay == callDay+6)
				callDateTime 	= 	String.format(days_ago, 6);
			else if (currentDay == callDay+7)
				callDateTime 	= 	week_ago;
			else
				callDateTime 	= 	android.text.format.DateUtils.getMonthString (tempTime.month, android.text.format.DateUtils.LENGTH_SHORT) + " " + tempTime.monthDay;
			return callDateTime;
		}
		/**
		 * Time of day only, in the device's time format.
		 */
		public String dateToStringTime(long date) {
			data.setTime(date);
			return formatTime.format(data);
		}
		/**
		 * Splits seconds into minutes and remainder. 125 gives "2m 5s", 60 gives "1m 0s", and 45
		 * gives "45s".
		 */
		public String durationToString(long duration) {
			long min 	= duration/60;
			long sec 	= duration - min*60;
			String durationStr;
			if (duration >= 60) {
				durationStr = min + "m " + sec + "s";
			} else {
				durationStr = sec + "s";
			}
			return durationStr;
		}
	}
	
}
