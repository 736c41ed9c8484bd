/*
 * Runs the dialer screen: keypad presses build a number in the call button, and that number
 * filters a contact and call-log list held by DialerAdapter. Contacts come from ContactsService,
 * which is started and bound in onCreate; its listener hands new lists to two main-thread handlers
 * that refill the adapter and switch the loading, empty or list view. Preferences are seeded and
 * read at creation, read again on each resume, and applied live through the change listener. Calls
 * go out as ACTION_CALL intents, optionally after a confirmation dialog. A trial window, in-app
 * purchase and key check decide fullVersion, which gates speed dial and several settings.
 */
package com.evletix.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evletix.billing.BillingController;
import com.evletix.billing.BillingRequest;
import com.evletix.billing.helper.AbstractBillingObserver;
import com.evletix.billing.model.Transaction;
import com.evletix.dialer.adapters.DialerAdapter;
import com.evletix.dialer.classes.Contact;
import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.drawables.NumberButtonDrawable;
import com.evletix.dialer.utils.KeyCheck;
import com.evletix.dialer.utils.LogCollector;
import com.evletix.dialer.utils.Settings;
import com.evletix.dialer.utils.SettingsXMLHandler;
import com.evletix.dialer.utilities.SpecialCharSequenceMgr;
import com.evletix.dialer.views.CallButton;
import com.evletix.dialer.views.KeyButton;
import com.evletix.dialer.views.SwipeExpandableListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The activity is its own preference listener, its own click listener for the force-close dialog's
 * buttons, and the touch listener for the list and every keypad view; onTouch then routes each
 * event to one of two gesture detectors.
 */
public class Dialer extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
		DialogInterface.OnClickListener, View.OnTouchListener {

	/**
	 * Values compared with onClickAction in onListGroupClick; any other value makes a group tap
	 * call the contact's current number.
	 */
	protected static final int EXPAND_CONTACT = 1;
	protected static final int VIEW_CONTACT = 2;

	/**
	 * Swipe action codes matched against swipeLeftListAction and swipeRightListAction;
	 * SWIPE_DO_NOTHING matches no case in the swipe handlers, so the gesture does nothing. The
	 * seeded defaults "4" and "2" mean a right swipe opens call history and a left swipe starts a
	 * text message.
	 */
	protected static final int SWIPE_SHOW_CONTACT = 0;
	protected static final int SWIPE_CALL_CONTACT = 1;
	protected static final int SWIPE_TEXT_CONTACT = 2;
	protected static final int SWIPE_TOGGLE_PHONE = 3;
	protected static final int SWIPE_CALL_HISTORY = 4;
	protected static final int SWIPE_DO_NOTHING = 5;

	/**
	 * keyboardGesture handles touches on the keypad and call buttons (vibration and flings);
	 * listGesture handles touches on the contact list.
	 */
	private GestureDetector keyboardGesture;
	private GestureDetector listGesture;

	private SwipeExpandableListView mDialerListView;
	private DialerAdapter efAd;
	/**
	 * A new ToneGenerator is built on each digit click when DTMF is on, and the field is cleared
	 * at the end of every click.
	 */
	private ToneGenerator tone;

	private boolean playDTMF;
	private boolean vibrate;
	/**
	 * Set to true by updateKeyBought when a purchase or a valid key is found; while true, the
	 * welcome dialog is not shown.
	 */
	private boolean reg = false;
	/**
	 * Set by the send-logs button of the library-not-loaded dialog so that the next onResume,
	 * after the mail screen returns, finishes the activity.
	 */
	private boolean closeOnResume = false;
	private ViewFlipper flipper = null;
	/**
	 * Starts true and is only set to true by updateKeyBought, so it stays true through onCreate;
	 * onResume clears it once the trial has run out with no purchase, and readPreferences then
	 * falls back to fixed defaults.
	 */
	private boolean fullVersion = true;
	/**
	 * Portrait keypad state; hideKeyboard flips it, hideShowKeyboard sets it from its argument.
	 */
	private boolean keyboardHidden = false;
	private boolean hideKeyboardLandscape = false;
	private boolean hideKeyboardOnTouch;
	private boolean showKeyboard;
	private int swipeRightListAction;
	private int swipeLeftListAction;
	private boolean closeAfterCall;
	/**
	 * Seconds to wait after starting a call before moveToBackTask runs; multiplied by 1000 for
	 * postDelayed.
	 */
	private int closeAfterCallDuration;
	private boolean askBeforeCall;
	private boolean askBeforeSpeedDial;
	private Vibrator vibrator = null;
	/**
	 * Style resource handed to the adapter; setCustomTheme sets it before the adapter is created
	 * in onCreate, so it must run first.
	 */
	private int efAdTheme = R.style.contact_view_ics;
	private CallButton numberButton = null;
	private SharedPreferences prefs;
	/**
	 * Either a built-in theme name ("light", "dark", "black", "ics", "jp") or the name of a folder
	 * under the app's files directory that holds a settings.xml for a custom theme.
	 */
	private String appTheme = "";
	private boolean contactsWithCallLog = true;
	private boolean searchInside;
	private int sortingMethod;
	/**
	 * Set when the theme or language preference changes; onResume clears it and calls reload so
	 * the new theme or locale is applied from a fresh onCreate.
	 */
	private boolean restart = false;
	private boolean allowOrientationChange = false;
	private Handler serviceHandler = new Handler();
	/**
	 * Reposts itself every 12 hours and does nothing else.
	 */
	private VoidTask myVoidTask = new VoidTask();
	private MoveToBackTask moveToBackTask = new MoveToBackTask();
	/**
	 * Trial start in epoch milliseconds; onResume turns it into a day number and causeFC compares
	 * the clock against it.
	 */
	private long firstRunDate = 0;
	private Handler myHandler;
	private int vibrationLength = 35;
	/**
	 * Number chosen through list selection or a list tap; call() dials it when no digits have been
	 * typed.
	 */
	public String selectedNumber = "";
	/**
	 * Process id stored by the previous launch, read in initPreferences before the current id
	 * overwrites it, and passed to mLogCollector.
	 */
	private int oldPid = 0;
	/**
	 * True between onResume and onPause; MoveToBackTask only backs out while the screen is
	 * showing.
	 */
	private boolean visible = false;
	private boolean hideOnResume = false;
	public boolean LogMissedAsk = false;
	public boolean clearNotification = false;
	private boolean mUseVolumeKeys;
	/**
	 * Non-null only when appTheme names a custom theme whose settings.xml parsed; onCreate then
	 * takes all key, list and call button colours from it.
	 */
	private Settings settings = null;
	private boolean showBars;
	/**
	 * Group index of the last selected or tapped row, -1 for none; reset on every resume so a
	 * stale row is not called.
	 */
	private int selectedItem = -1;
	private int onClickAction;
	private boolean hideContactIcon;
	/**
	 * While true, showListButton shows the loading page whatever the adapter holds.
	 */
	private boolean mIsLoading = true;

	/**
	 * Written by the service listener and read by MyHandler when its message arrives.
	 */
	private List<Contact> cList;

	/**
	 * mLogCollector works with the previous run's process id (force-close check, error log);
	 * mLogCollector2 is built with 0 and used for the general log requests.
	 */
	private LogCollector mLogCollector;
	private LogCollector mLogCollector2;

	/**
	 * Call button text sizes in sp; removeFilter and addFilter scale them by scaledDensity to
	 * pixels, e.g. a scaledDensity of 2.0 gives 52 px and 40 px.
	 */
	protected static final int MAX_TEXTSIZE = 26;
	protected static final int MIN_TEXTSIZE = 20;

	private AbstractBillingObserver mBillingObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title bar is removed before ICS and on later devices that have a hardware menu key;
		// requestWindowFeature has to run before any content view is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
            	requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        } else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
		super.onCreate(savedInstanceState);
		// Registers the billing observer and runs updateKeyBought before the preferences are read.
		setBillingObserver();
		this.keyboardGesture = new GestureDetector(new KeyboardGesture());
		this.keyboardGesture.setIsLongpressEnabled(true);
		this.listGesture = new GestureDetector(new ListGesture());
		this.listGesture.setIsLongpressEnabled(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// initPreferences loads appTheme, which setCustomTheme needs, and setCustomTheme has to
		// run before setContentView for the theme to take effect.
		initPreferences();
		setCustomTheme();
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Must follow initPreferences, which is where oldPid gets the previous launch's process
		// id.
		mLogCollector = new LogCollector(this, oldPid);
		mLogCollector2 = new LogCollector(this, 0);
		// Runs the force-close check in the background; its result opens the error-log dialog or
		// schedules causeFC.
		CheckForceCloseTask task = new CheckForceCloseTask();
		task.execute();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				new CheckSigTask();
			}
		}, 30000);

		// The native library is only loaded in the full version; a load failure is logged and the
		// screen continues without it.
		if (fullVersion) {
	    	try {
	    		System.loadLibrary("myDialer");
	    	} catch (UnsatisfiedLinkError e) {
	    		Log.e("evletix", "ERROR: Could not load libmyDialer.so, ex: " + e);
	    	} catch (NoClassDefFoundError exc) {
	    		Log.e("evletix", "ERROR: Could not load libmyDialer.so, ex: " + exc);
	    	}
		}
		// startService keeps ContactsService running apart from the binding, and the bind delivers
		// the contact list to MyServiceConnection once connected.
		if (mConnection == null) {
			Intent i = new Intent(this, ContactsService.class);
			startService(i);
			mConnection = new MyServiceConnection();
			doBindService();
		}
		setContentView(R.layout.dialer);

		Button buttonNewContact = (Button) findViewById(R.id.buttonNewContact);
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Flipper pages are used as 0 = list, 1 = loading, 2 = empty (see showListButton); loading
		// is shown until contacts arrive.
		flipper.setDisplayedChild(1);
		mDialerListView = (SwipeExpandableListView) findViewById(R.id.dialerList);
		mDialerListView.setOnItemSelectedListener(selectionListener);
		efAd = new DialerAdapter(this);
		// The adapter's theme is set right after construction, before it is attached to the list.
		efAd.appTheme = efAdTheme;		
		mDialerListView.setAdapter(efAd);
		// A null indicator removes the expand arrows from group rows.
		mDialerListView.setGroupIndicator(null);
		hideKeyboard = (Button) findViewById(R.id.hideButton);
		keyboard = (ViewGroup) findViewById(R.id.dialerKeyboard);
		Button backButton = (Button) findViewById(R.id.backButton);
		numberButton = (CallButton) findViewById(R.id.number);
		key1 = (KeyButton) findViewById(R.id.key1);
		key2 = (KeyButton) findViewById(R.id.key2);
		key3 = (KeyButton) findViewById(R.id.key3);
		key4 = (KeyButton) findViewById(R.id.key4);
		key5 = (KeyButton) findViewById(R.id.key5);
		key6 = (KeyButton) findViewById(R.id.key6);
		key7 = (KeyButton) findViewById(R.id.key7);
		key8 = (KeyButton) findViewById(R.id.key8);
		key9 = (KeyButton) findViewById(R.id.key9);
		key0 = (KeyButton) findViewById(R.id.key0);
		keyStar = (KeyButton) findViewById(R.id.keyStar);
		keyHash = (KeyButton) findViewById(R.id.keyHash);
		LinearLayout root = (LinearLayout) findViewById(R.id.RelativeLayout01);
		
		// Custom-theme colours are applied to every key, the list adapter and the call button; the
		// root background is left to the theme only for an "ics"-based theme whose background
		// colour is 0.
		if (settings != null) {
			// set background color
			if (!settings.baseAppTheme.equals("ics") || settings.appColorBackground != 0)
				root.setBackgroundColor(settings.appColorBackground);
			
			key0.setNumberColor(settings.keyNumberTextColor);
			key1.setNumberColor(settings.keyNumberTextColor);
			key2.setNumberColor(settings.keyNumberTextColor);
			key3.setNumberColor(settings.keyNumberTextColor);
			key4.setNumberColor(settings.keyNumberTextColor);
			key5.setNumberColor(settings.keyNumberTextColor);
			key6.setNumberColor(settings.keyNumberTextColor);
			key7.setNumberColor(settings.keyNumberTextColor);
			key8.setNumberColor(settings.keyNumberTextColor);
			key9.setNumberColor(settings.keyNumberTextColor);
			keyStar.setNumberColor(settings.keyNumberTextColor);
			keyHash.setNumberColor(settings.keyNumberTextColor);

			key0.setLettersColor(settings.keyLettersTextColor);
			key1.setLettersColor(settings.keyLettersTextColor);
			key2.setLettersColor(settings.keyLettersTextColor);
			key3.setLettersColor(settings.keyLettersTextColor);
			key4.setLettersColor(settings.keyLettersTextColor);
			key5.setLettersColor(settings.keyLettersTextColor);
			key6.setLettersColor(settings.keyLettersTextColor);
			key7.setLettersColor(settings.keyLettersTextColor);
			key8.setLettersColor(settings.keyLettersTextColor);
			key9.setLettersColor(settings.keyLettersTextColor);
			keyStar.setLettersColor(settings.keyLettersTextColor);
			keyHash.setLettersColor(settings.keyLettersTextColor);
			
			key0.setAltLettersColor(settings.keyLettersAltTextColor);
			key1.setAltLettersColor(settings.keyLettersAltTextColor);
			key2.setAltLettersColor(settings.keyLettersAltTextColor);
			key3.setAltLettersColor(settings.keyLettersAltTextColor);
			key4.setAltLettersColor(settings.keyLettersAltTextColor);
			key5.setAltLettersColor(settings.keyLettersAltTextColor);
			key6.setAltLettersColor(settings.keyLettersAltTextColor);
			key7.setAltLettersColor(settings.keyLettersAltTextColor);
			key8.setAltLettersColor(settings.keyLettersAltTextColor);
			key9.setAltLettersColor(settings.keyLettersAltTextColor);
			keyStar.setAltLettersColor(settings.keyLettersAltTextColor);
			keyHash.setAltLettersColor(settings.keyLettersAltTextColor);
			
			key0.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key1.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key2.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key3.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key4.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key5.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key6.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key7.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key8.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			key9.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			keyStar.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);
			keyHash.setBorderColor(settings.keyBorderTopColor, settings.keyBorderBottomColor, settings.keyBorderLeftColor, settings.keyBorderRightColor);

			key0.setNumberShadowColor(settings.keyShadowColor);
			key1.setNumberShadowColor(settings.keyShadowColor);
			key2.setNumberShadowColor(settings.keyShadowColor);
			key3.setNumberShadowColor(settings.keyShadowColor);
			key4.setNumberShadowColor(settings.keyShadowColor);
			key5.setNumberShadowColor(settings.keyShadowColor);
			key6.setNumberShadowColor(settings.keyShadowColor);
			key7.setNumberShadowColor(settings.keyShadowColor);
			key8.setNumberShadowColor(settings.keyShadowColor);
			key9.setNumberShadowColor(settings.keyShadowColor);
			keyStar.setNumberShadowColor(settings.keyShadowColor);
			keyHash.setNumberShadowColor(settings.keyShadowColor);
			
			key0.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key1.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key2.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key3.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key4.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key5.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key6.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key7.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key8.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			key9.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			keyStar.setBackgroundPressedColor(settings.keyBackgroundPressedColor);
			keyHash.setBackgroundPressedColor(settings.keyBackgroundPressedColor);

			
			
			efAd.setNameColor(settings.listNameColor);
			efAd.setNumberColor(settings.listNumberColor);
			efAd.setTimeColor(settings.listTimeColor);
			efAd.setMoreColor(settings.listMoreColor);
			efAd.setBackgroundColor(settings.listBackgroundColor, settings.listBackgroundSelectedColor);
			efAd.setMoreBackColor(settings.listMoreBackColor);
			efAd.setHighlightColor(settings.listHighlightColor);
			numberButton.setTextColor(settings.callTextColor);
			

			// The pressed state is added first because a StateListDrawable uses the first state
			// that matches; the negative attribute marks the not-pressed state.
			StateListDrawable sld = new StateListDrawable();
			Drawable pressed = new NumberButtonDrawable(settings.callBackgroundPressedColor, settings.callBackgroundPressedColor);
			Drawable normal = new NumberButtonDrawable(settings.callBackgroundColor, settings.callBackgroundColor);
			sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
			sld.addState(new int[]{-android.R.attr.state_pressed}, normal);	
			numberButton.setBackgroundDrawable(sld);
		} else {
			// Without custom settings the black theme gets a purple call button and all other
			// themes a green one; both turn cyan while pressed.
			if (appTheme.equals("black")) {
				StateListDrawable sld = new StateListDrawable();
				Drawable pressed = new NumberButtonDrawable(0xff00e3e3, 0xff008d8d);
				Drawable normal = new NumberButtonDrawable(0xffab4fb6, 0xff4b125f);
				sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
				sld.addState(new int[]{-android.R.attr.state_pressed}, normal);	
				numberButton.setBackgroundDrawable(sld);
			} else {
				StateListDrawable sld = new StateListDrawable();
				Drawable pressed = new NumberButtonDrawable(0xff00e3e3, 0xff008d8d);
				Drawable normal = new NumberButtonDrawable(0xff00dc00, 0xff006900);
				sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
				sld.addState(new int[]{-android.R.attr.state_pressed}, normal);	
				numberButton.setBackgroundDrawable(sld);
			}
		}
		
		// Handles D-pad keys on the list: up or down hides the keypad, right and left step the
		// selected contact's current number in the adapter, and center opens the selected row.
		mDialerListView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean handled = true;
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					hideShowKeyboard(true);
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					int selectedPosition = ExpandableListView.getPackedPositionGroup(mDialerListView.getSelectedPosition());
					// getPackedPositionGroup gives -1 when nothing is selected, so the first group
					// is used instead.
					if (selectedPosition == -1)
						selectedPosition = 0;
					efAd.addCurrentNumber(selectedPosition);
					efAd.notifyDataSetChanged();
					// Re-running the selection listener refreshes selectedNumber to the number the
					// adapter now shows for that row.
					selectionListener.onItemSelected(mDialerListView, null, mDialerListView.getSelectedItemPosition(), 0);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
					int selectedPosition = ExpandableListView.getPackedPositionGroup(mDialerListView.getSelectedPosition());
					if (selectedPosition == -1)
						selectedPosition = 0;
					efAd.removeCurrentNumber(selectedPosition);
					efAd.notifyDataSetChanged();
					selectionListener.onItemSelected(mDialerListView, null, mDialerListView.getSelectedItemPosition(), 0);
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {		
					// Forcing the flag false makes hideKeyboard hide the keypad in portrait rather
					// than toggle it.
					keyboardHidden = false;
					hideKeyboard();
					long packed = mDialerListView.getSelectedPosition();
					int type = ExpandableListView.getPackedPositionType(packed);
					int group = ExpandableListView.getPackedPositionGroup(packed);
					int child = ExpandableListView.getPackedPositionChild(packed);
					if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
						onListGroupClick(group);
					} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
						onListChildClick(group, child);
					}
				} else {
					// Other keys are returned unhandled so digits and delete reach
					// Activity.onKeyDown and edit the number.
					handled = false;
				}
				//let keyboard keys pass nonhandled to the listener
				return handled;
			}

		});
		// One listener serves every button and picks the action from the view id.
		buttonNewContact.setOnClickListener(keyClickListener);
		numberButton.setOnClickListener(keyClickListener);
		hideKeyboard.setOnClickListener(keyClickListener);
		backButton.setOnClickListener(keyClickListener);
		key1.setOnClickListener(keyClickListener);
		key2.setOnClickListener(keyClickListener);
		key3.setOnClickListener(keyClickListener);
		key4.setOnClickListener(keyClickListener);
		key5.setOnClickListener(keyClickListener);
		key6.setOnClickListener(keyClickListener);
		key7.setOnClickListener(keyClickListener);
		key8.setOnClickListener(keyClickListener);
		key9.setOnClickListener(keyClickListener);
		key0.setOnClickListener(keyClickListener);
		keyStar.setOnClickListener(keyClickListener);
		keyHash.setOnClickListener(keyClickListener);

		// Speed dial long presses are registered on keys 1 to 9 only in the full version; key 0
		// gets its own long-press handler below for "+".
		if (fullVersion) {
			key1.setOnLongClickListener(keyLongClickListener);
			key2.setOnLongClickListener(keyLongClickListener);
			key3.setOnLongClickListener(keyLongClickListener);
			key4.setOnLongClickListener(keyLongClickListener);
			key5.setOnLongClickListener(keyLongClickListener);
			key6.setOnLongClickListener(keyLongClickListener);
			key7.setOnLongClickListener(keyLongClickListener);
			key8.setOnLongClickListener(keyLongClickListener);
			key9.setOnLongClickListener(keyLongClickListener);
		}

		// Touches on the list and on each button go to onTouch, which feeds them to the matching
		// gesture detector while the click listeners still fire.
		mDialerListView.setOnTouchListener(this);
		mDialerListView.setOnItemLongClickListener(onItemLongClickListener);
		mDialerListView.setOnGroupClickListener(onGroupClickListener);
		mDialerListView.setOnChildClickListener(onChildClickListener);
		mDialerListView.setOnItemSwipeListener(onItemSwipeListener);
		numberButton.setOnTouchListener(this);
		hideKeyboard.setOnTouchListener(this);
		backButton.setOnTouchListener(this);
		key1.setOnTouchListener(this);
		key2.setOnTouchListener(this);
		key3.setOnTouchListener(this);
		key4.setOnTouchListener(this);
		key5.setOnTouchListener(this);
		key6.setOnTouchListener(this);
		key7.setOnTouchListener(this);
		key8.setOnTouchListener(this);
		key9.setOnTouchListener(this);
		key0.setOnTouchListener(this);
		keyStar.setOnTouchListener(this);
		keyHash.setOnTouchListener(this);

		// Long-pressing back clears the whole number at once; the adapter is reattached whether or
		// not there was text.
		backButton.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				String text = numberButton.getText().toString();
				if (text.length() > 0) {
					numberButton.setEditEnabled(false);
					numberButton.setText(getString(R.string.call_button));
					int count = efAd.getGroupCount();

					for (int i = 0; i < count; i++)
						mDialerListView.collapseGroup(i);

					efAd.clearFilter();

					showListButton();
					numberButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXTSIZE);
				}
				mDialerListView.setAdapter(efAd);
				return true;
			}

		});
		key0.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				addFilter("+");
				return true;
			}

		});
		myHandler = new Handler();
		myHandler.postDelayed(this.myVoidTask, 1000);
		// A long press on the number offers to paste the clipboard when, after stripping
		// separators, it holds only digits, '*' and '#', e.g. "(555) 123-4567" becomes
		// "5551234567"; "+1 555" becomes "+1555", fails the check, and only "edit" is offered.
		numberButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
            @SuppressWarnings("deprecation")
			public boolean onLongClick(View v) {
				ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (cm != null && cm.hasText()) {
					String num = PhoneNumberUtils.stripSeparators(cm.getText().toString());
					if (num.length() != 0) {
						boolean isNumber = true;
						for(int i = 0; i < num.length(); i++) {
							if ((num.charAt(i) != '0') && 
								(num.charAt(i) !='1') && 
								(num.charAt(i) != '2') && 
								(num.charAt(i) != '3') && 
								(num.charAt(i) != '4') && 
								(num.charAt(i) != '5') && 
								(num.charAt(i) != '6') && 
								(num.charAt(i) != '7') && 
								(num.charAt(i) != '8') && 
								(num.charAt(i) != '9') && 
								(num.charAt(i) != '*') && 
								(num.charAt(i) != '#') ) {
								isNumber = false;
								break;
							}
						}
						if (isNumber) {
							// Item 0 pastes and item 1 switches on editing; editing is only
							// enabled when the button shows a number rather than its placeholder
							// label.
							CharSequence[] itemsList = {
								getString(R.string.paste), 
								getString(R.string.edit)
							};
							new AlertDialog.Builder(Dialer.this)
								.setItems(itemsList, 
									  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch (item) {
									case 0: {
										clearFilter();
										// clearFilter puts the placeholder back first, so
										// addFilter treats the text as empty and the pasted number
										// replaces what was typed.
										addFilter(num);
									} break;
									case 1: {
										String buttonText = numberButton.getText().toString();
										String defaultText = getString(R.string.call_button);
										if (!buttonText.equals(defaultText))
											numberButton.setEditEnabled(true);
										} break;
									}
								}
							}).create().show();
							return true;
						}
					}
				}
				// Shown when the clipboard is empty or not a number; the only choice enables
				// editing.
				CharSequence[] itemsList = {
					getString(R.string.edit)
				};
				new AlertDialog.Builder(Dialer.this)
					.setItems(itemsList, 
						  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						String buttonText = numberButton.getText().toString();
						String defaultText = getString(R.string.call_button);
						if (!buttonText.equals(defaultText))
							numberButton.setEditEnabled(true);
					}
				}).create().show();
				return true;
			}
		});
	}

	/**
	 * Resets the call button to the placeholder label, which call, addFilter and removeFilter read
	 * as "no number typed", collapses every group, removes the adapter filter and restores the
	 * largest text size.
	 */
	public void clearFilter() {
		numberButton.setText(getString(R.string.call_button));
		int count = efAd.getGroupCount();
		for (int i = 0; i < count; i++)
			mDialerListView.collapseGroup(i);
		efAd.clearFilter();
		showListButton();
		numberButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXTSIZE);
	}

	/**
	 * One second later, finishes the activity if the device clock reads earlier than firstRunDate.
	 */
	public void causeFC() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				if (System.currentTimeMillis() < firstRunDate)
					closeApp();
			}
		}, 1000);
	}

	class VoidTask implements Runnable {

		public void run() {
			// 12 * 60 * 60 * 1000 = 43,200,000 ms between runs.
			myHandler.postDelayed(this, 12 * 60 * 60 * 1000);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets onResume read the tel: data of the latest launch instead of
		// the first.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.selectedItem = -1;
		if (closeOnResume) {
			// finish() does not return from onResume, so the rest of this method still runs before
			// the activity closes.
			finish();
		}
		if (restart) {
			restart = false;
			// Consumes the flag set by onSharedPreferenceChanged; reload replaces this instance
			// with a fresh one.
			reload();
		}
		if (hideOnResume) {
			hideOnResume = false;
			// Finishes a move-to-back that MoveToBackTask could not do while the screen was
			// hidden.
			serviceHandler.postDelayed(moveToBackTask, 1000);
		}
		Uri tmp = getIntent().getData();
		String dialNumber = "";
		if (tmp != null) {
			// For a "tel:5551234" intent the scheme-specific part is "5551234", which becomes the
			// typed number below.
			dialNumber = tmp.getSchemeSpecificPart();
		}

		// TRIAL
		if (!prefs.getBoolean("welcome_shown", false) && !reg) {
			showDialog(DIALOG_WELCOME);
			prefs.edit().putBoolean("welcome_shown", true).commit();
		}
		// Day numbers are taken with a zero GMT offset. With maxDays 6 and first run on day D,
		// days D+5 and D+6 show the expires-soon dialog once, and from day D+7 the expired dialog
		// is shown once while fullVersion is cleared on every resume until a purchase or key is
		// found.
		int firstRunDay = Time.getJulianDay(firstRunDate, 0);
		int currentDay = Time.getJulianDay(System.currentTimeMillis(), 0);
		int maxDays = 6;
		// updateKeyBought is only consulted once the trial is near its end, thanks to the
		// short-circuit &&.
		if (currentDay >= firstRunDay + maxDays - 1 && !updateKeyBought()) {
			if (currentDay >= firstRunDay + maxDays - 1 && currentDay <= firstRunDay + maxDays && !prefs.getBoolean("dialog_soon_shown", false)) {
				showDialog(DIALOG_EXPIRES_SOON);
				prefs.edit().putBoolean("dialog_soon_shown", true).commit();
			}
			if (currentDay > firstRunDay + maxDays) {
				if (!prefs.getBoolean("dialog_expired_shown", false)) {
					showDialog(DIALOG_EXPIRED);
					prefs.edit().putBoolean("dialog_expired_shown", true).commit();
				}
				fullVersion = false;
			}
		}
		// TRIAL END

		readPreferences();
		// reload contacts setting
		efAd.contactWithCallLog = contactsWithCallLog;
		// reload sortingMethod setting
		efAd.sortingMethod = sortingMethod;
		efAd.searchInside = searchInside;
		efAd.hideContactIcon = hideContactIcon;
		efAd.showBars = showBars;
		efAd.setSwipeActions(swipeLeftListAction, swipeRightListAction);
		// With showKeyboard set, every resume brings the keypad back in portrait.
		if (showKeyboard)
			hideShowKeyboard(false);
		// Without dial data the screen starts empty; with it, the number is shown and used as the
		// list filter without going through addFilter, so no text resizing happens here.
		if (dialNumber.equals("")) {
			numberButton.setText(getString(R.string.call_button));
			int count = efAd.getGroupCount();
			for (int i = 0; i < count; i++)
				mDialerListView.collapseGroup(i);
			efAd.clearFilter();
			numberButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXTSIZE);
		} else {
			numberButton.setText(dialNumber);
			efAd.addFilter(dialNumber);
		}
		numberButton.setEditEnabled(false);
		showListButton();
		// Reattaching the adapter redraws the list with the settings and filter just applied.
		mDialerListView.setAdapter(efAd);

		visible = true;
		// Each resume marks new missed calls as read and tries to clear their notification.
		cancelMissedCallNotification();
		// In landscape with hideKeyboardLandscape set, the keypad stays hidden whatever
		// hideShowKeyboard did above.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && hideKeyboardLandscape)
			keyboard.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		visible = false;
	}
	
	@Override
	public void onDestroy() {
		// The billing observer and preference listener are removed before the service is unbound
		// so no callback reaches a destroyed activity.
		BillingController.unregisterObserver(mBillingObserver);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		doUnbindService();
	}
	

	@Override
	public void onBackPressed() {
		// As the task root, back only moves the task behind others and keeps this activity alive;
		// otherwise the normal back handling applies.
		if (isTaskRoot())
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Only the first call-key event dials; auto-repeat events fall through to the else branch,
		// which passes them to the superclass.
		if (keyCode == KeyEvent.KEYCODE_CALL && event.getRepeatCount() == 0) {
			call();
			handled = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				keyboardHidden = false;
				mDialerListView.setSelection(0);
				hideKeyboard();
			}
			// With volume keys enabled they drive the list: a press under 500 ms moves one row on
			// release, a press released between 500 and 1500 ms calls the selected contact, and
			// holding longer scrolls on each repeat.
			if (mUseVolumeKeys) {
				mDialerListView.requestFocus();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					keyboardHidden = false;
					hideKeyboard();
					if (event.isLongPress()) {
						int pos = mDialerListView.getSelectedItemPosition();
						// Nudging down then up (or up then down) ends on the same row but makes
						// the selection show, e.g. pos 0 goes to 1 and back to 0, pos 3 goes to 2
						// and back to 3.
						if (pos <= 0) {
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_DOWN));
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_UP));
						} else {
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_UP));
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_DOWN));
						}
						if (vibrator == null)
							vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						vibrator.vibrate(30);
						Toast.makeText(this, getString(R.string.release_key_to_call), Toast.LENGTH_SHORT).show();
						return true;
					} else {
						// Repeats during the first 1500 ms are swallowed so the volume does not
						// change; after that each repeat moves one row.
						if (SystemClock.uptimeMillis() - event.getDownTime() < 1500)
							return true;
						mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_DPAD_UP));
						return true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					keyboardHidden = false;
					hideKeyboard();
					if (event.isLongPress()) {
						int pos = mDialerListView.getSelectedItemPosition();
						if (pos <= 0) {
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_DOWN));
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_UP));
						} else {
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_UP));
							mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_DOWN));
						}
						if (vibrator == null)
							vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						vibrator.vibrate(30);
						Toast.makeText(this, getString(R.string.release_key_to_call), Toast.LENGTH_SHORT).show();
						return true;
					} else {
						if (SystemClock.uptimeMillis() - event.getDownTime() < 1500)
							return true;
						mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_DPAD_DOWN));
						return true;
					}
				}
			}
			// Hardware digit keys are added to the number; the event still goes to the superclass,
			// whose result is returned.
			if (keyCode == KeyEvent.KEYCODE_0) {
				addFilter("0");
			}
			if (keyCode == KeyEvent.KEYCODE_1) {
				addFilter("1");
			}
			if (keyCode == KeyEvent.KEYCODE_2) {
				addFilter("2");
			}
			if (keyCode == KeyEvent.KEYCODE_3) {
				addFilter("3");
			}
			if (keyCode == KeyEvent.KEYCODE_4) {
				addFilter("4");
			}
			if (keyCode == KeyEvent.KEYCODE_5) {
				addFilter("5");
			}
			if (keyCode == KeyEvent.KEYCODE_6) {
				addFilter("6");
			}
			if (keyCode == KeyEvent.KEYCODE_7) {
				addFilter("7");
			}
			if (keyCode == KeyEvent.KEYCODE_8) {
				addFilter("8");
			}
			if (keyCode == KeyEvent.KEYCODE_9) {
				addFilter("9");
			}
			if (keyCode == KeyEvent.KEYCODE_STAR) {
				addFilter("*");
			}
			if (keyCode == KeyEvent.KEYCODE_POUND) {
				addFilter("#");
			}
			if (keyCode == KeyEvent.KEYCODE_PLUS) {
				addFilter("+");
			}
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				removeFilter();
			}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Release timing decides the action, e.g. 300 ms moves one row, 800 ms calls, 2000 ms does
	 * nothing because onKeyDown already scrolled; exactly 500 ms matches neither test.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (mUseVolumeKeys) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				long time = SystemClock.uptimeMillis() - event.getDownTime();
				if (time < 500) {
					mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_DPAD_UP));
				}
				if (time < 1500 && time > 500) {
					call();
				}
				return handled;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				long time = SystemClock.uptimeMillis() - event.getDownTime();
				if (time < 500) {
					mDialerListView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_DPAD_DOWN));
				}
				if (time < 1500 && time > 500) {
					call();
				}
				return handled;
			}
		}
		handled = super.onKeyUp(keyCode, event);
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// Speed dial is hidden from the menu during an expired trial.
		if (!fullVersion)
			menu.removeItem(R.id.MenuSpeedDial);
		Intent callsIntent = new Intent();
		callsIntent.setAction(Intent.ACTION_VIEW);
		callsIntent.setType("vnd.android.cursor.dir/calls");
		// When this app itself is the default handler for the call list, the call-log item would
		// open this screen again, so it is removed.
		ResolveInfo ri = this.getPackageManager().resolveActivity(callsIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (ri.activityInfo.packageName.equals(this.getPackageName()))
			menu.removeItem(R.id.MenuCallLog);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Intent callsIntent = new Intent();
		callsIntent.setAction(Intent.ACTION_VIEW);
		callsIntent.setType("vnd.android.cursor.dir/calls");
		ResolveInfo ri = this.getPackageManager().resolveActivity(callsIntent, PackageManager.MATCH_DEFAULT_ONLY);
		MenuItem callHistItem = menu.findItem(R.id.MenuCallLog);
		try {
			// Hides the call-log item again by package name; a NullPointerException from an
			// unresolved intent or a removed item is only printed.
			if (ri.activityInfo.packageName.equals("com.evletix.dialer")) {
				callHistItem.setVisible(false);
			} else {
				callHistItem.setVisible(true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.MenuCallLog:
			Intent showCallLog = new Intent();
			showCallLog.setAction(Intent.ACTION_VIEW);
			showCallLog.setType("vnd.android.cursor.dir/calls");
			startActivity(showCallLog);
			break;
		case R.id.MenuPeople:
			// Starting the contacts screen can fail when no app handles the type; the failure is
			// printed and the menu is still consumed.
			try {
				Intent showContacts = new Intent();
				showContacts.setAction(Intent.ACTION_VIEW);
				showContacts.setType("vnd.android.cursor.dir/contact");
				startActivity(showContacts);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case R.id.MenuSpeedDial:
			startActivity(new Intent(Dialer.this, SpeedDial.class));
			break;
		case R.id.MenuSettings:
			startActivity(new Intent(Dialer.this, DialerSettings.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Ids passed to showDialog; onCreateDialog builds each one the first time it is requested, and
	 * the activity reuses it afterwards.
	 */
	protected static final int DIALOG_FORCE_CLOSED = 0;
	protected static final int DIALOG_PROGRESS = 1;
	protected static final int DIALOG_LOG_MISSED = 2;
	protected static final int DIALOG_LIB_NOT_LOADED = 3;
	protected static final int DIALOG_EXPIRES_SOON = 4;
	protected static final int DIALOG_EXPIRED = 5;
	protected static final int DIALOG_WELCOME = 6;
	protected static final int DIALOG_LOADING = 7;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Buttons of the force-close dialog are handled by this activity's
		// onClick(DialogInterface, int).
		case DIALOG_FORCE_CLOSED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getString(R.string.log_message);
			builder.setTitle(getString(R.string.log_title)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
					message).setPositiveButton(getString(R.string.log_pos), this).setNegativeButton(
					getString(R.string.log_neg), this);
			dialog = builder.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.log_progress));
			progressDialog.setMessage(getString(R.string.log_collecting));
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;
		// Offers to send logs: the positive button collects them in the background and passes them
		// to sendLog, the neutral button stores LogMissedAsk = false so the offer stops.
		case DIALOG_LOG_MISSED:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.prefs_send_logs)).setMessage(
					getString(R.string.log_message_clear))
					.setPositiveButton(getString(R.string.log_pos), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

								protected Boolean doInBackground(Void... params) {
									return mLogCollector2.collect();
								}

								protected void onPreExecute() {
									showDialog(DIALOG_PROGRESS);
								}

								// The progress dialog is shown again on failure and then
								// dismissed, so it ends up dismissed either way.
								protected void onPostExecute(Boolean result) {
									if (result) {
										mLogCollector2.sendLog("developer@mail.example", getString(R.string.app_name)
												+ " Logs", "");
									} else {
										showDialog(DIALOG_PROGRESS);
									}
									dismissDialog(DIALOG_PROGRESS);
								}
							};
							task.execute();
						}
					}).setNegativeButton(getString(R.string.log_neg), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).setNeutralButton(getString(R.string.log_missed_ask), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putBoolean("LogMissedAsk", false);
							prefsEditor.commit();
							LogMissedAsk = false;
							dialog.cancel();
						}
					}).create();
			break;
		case DIALOG_LIB_NOT_LOADED:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.library_not_loaded)).setMessage(
					getString(R.string.library_not_loaded_msg)).setPositiveButton(
					getString(R.string.prefs_send_logs), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// Setting closeOnResume finishes the activity when the user returns
							// from sending the log.
							closeOnResume = true;
							AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

								protected Boolean doInBackground(Void... params) {
									return mLogCollector2.collect();
								}

								protected void onPreExecute() {
									showDialog(DIALOG_PROGRESS);
								}

								protected void onPostExecute(Boolean result) {
									if (result) {
										mLogCollector2.sendLog("developer@mail.example", getString(R.string.app_name)
												+ " Logs", "");
									} else {
										showDialog(DIALOG_PROGRESS);
									}
									dismissDialog(DIALOG_PROGRESS);
								}
							};
							task.execute();
						}
					}).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {

						// Without the native library the user can only close the screen.
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							finish();
						}
					}).create();

			break;
		case DIALOG_EXPIRES_SOON:
			AlertDialog.Builder builderExpiresSoon = new AlertDialog.Builder(this);


			builderExpiresSoon.setTitle(getString(R.string.trial_expire_soon)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
					getString(R.string.trial_expire_soon_message)).setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// The loading dialog stays up until onPurchaseStateChanged or
					// onRequestPurchaseResponse dismisses it.
					showDialog(DIALOG_LOADING);
					BillingController.requestPurchase(Dialer.this, item, true);
				}
			}).setNegativeButton(getString(R.string.continu), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}
			);
			dialog = builderExpiresSoon.create();
			break;
		case DIALOG_EXPIRED:
			AlertDialog.Builder builderExpired = new AlertDialog.Builder(this);

			builderExpired.setTitle(getString(R.string.trial_expired)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
					getString(R.string.trial_expired_message)).setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(DIALOG_LOADING);
					BillingController.requestPurchase(Dialer.this, item, true);
				}
			}).setNegativeButton(getString(R.string.continu), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}
			);
			dialog = builderExpired.create();
			break;
		case DIALOG_WELCOME:
			AlertDialog.Builder builderWelcome = new AlertDialog.Builder(this);

			builderWelcome.setTitle(getString(R.string.welcome)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
					getString(R.string.welcome_message)).setPositiveButton(getString(R.string.prefs_ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}
			);
			dialog = builderWelcome.create();
			break;
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.loading));
			loadingDialog.setIndeterminate(true);
			dialog = loadingDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Handles the force-close dialog: positive collects the previous run's log in the background,
	 * sends it and then schedules causeFC; negative dismisses and schedules causeFC; any other
	 * button just dismisses.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				protected Boolean doInBackground(Void... params) {
					return mLogCollector.collect();
				}

				protected void onPreExecute() {
					showDialog(DIALOG_PROGRESS);
				}

				protected void onPostExecute(Boolean result) {
					if (result) {
						mLogCollector.sendLog("developer@mail.example", getString(R.string.app_name) + " Error Log", "");
						causeFC();
					} else {
						showDialog(DIALOG_PROGRESS);
					}
					dismissDialog(DIALOG_PROGRESS);
				}
			};
			task.execute();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			causeFC();
			break;
		default:
			dialog.dismiss();
			break;
		}
	}

	/**
	 * Builds the menu for a contact with call history. With n numbers there are 4n + 4 items; for
	 * n = 2: 0 view or add, 1 history, 2-3 call, 4-5 text, 6-7 edit, 8 delete last call, 9-10
	 * delete all calls for one number, 11 delete all calls.
	 */
	public boolean showDialogContactContacted(Contact contact) {
		int i;
		int numCount = contact.phoneNumbers.size();
		int itemsCount = numCount * 4 + 4;
		int menuItems = 0;
		CharSequence[] items = new CharSequence[itemsCount];
		// A contact counts as unknown when its name is exactly the unknown-number string in
		// parentheses; it then gets "add to contact" instead of "view".
		if (contact.name.equals("(" + getString(R.string.unknown_number) + ")")) {
			items[0] = getString(R.string.add_to_contact);
		} else {
			items[0] = getString(R.string.view_contact);
		}
		menuItems++;
		items[1] = getString(R.string.call_history);
		menuItems++;
		// Call entries fill indexes 2 to n + 1; each later loop starts where the previous one
		// stopped, kept in menuItems.
		for (i = menuItems; i <= numCount + 2 - 1; i++)
			items[i] = getString(R.string.call_contact) + " " + contact.phoneNumbers.get(i - 2).number;
		menuItems = i;
		for (i = menuItems; i <= numCount + menuItems - 1; i++)
			items[i] = getString(R.string.send_sms) + " " + contact.phoneNumbers.get(i - menuItems).number;
		menuItems = i;
		for (i = menuItems; i <= numCount + menuItems - 1; i++)
			items[i] = String.format(getString(R.string.edit_number), contact.phoneNumbers.get(i - menuItems).number);
		menuItems = i;
		items[menuItems] = getString(R.string.delete_last_call);
		menuItems++;
		for (i = menuItems; i <= numCount + menuItems - 1; i++)
			items[i] = getString(R.string.delete_all_calls_num) + " "
					+ contact.phoneNumbers.get(i - menuItems).number;
		menuItems = i;
		items[menuItems] = getString(R.string.delete_all_calls);

		ArrayAdapter<CharSequence> itemsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_list_item,
				items);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(contact.name);
		builder.setIcon(contact.photo == null ? null : new BitmapDrawable(contact.photo));
		builder.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// An id of 0 means no stored contact, so the first number is offered to the
					// contacts app to create or add one.
					if (contact.id != 0) {
						showContact(contact.id);
					} else {
						addContact(contact.phoneNumbers.get(0).cleanNumber);
					}
				} else if (item == 1) {
					showCallHistory(contact);
				} else if (item > 1 && item <= numCount + 1) {
					int whichNumber = item - 2;
					callNumber(contact.phoneNumbers.get(whichNumber).cleanNumber);
				} else if (item > numCount + 1 && item <= numCount * 2 + 1) {
					int whichNumber = item - numCount - 2;
					sendMessage(contact.phoneNumbers.get(whichNumber).cleanNumber);
				} else if (item > numCount * 2 + 1 && item <= numCount * 3 + 1) {
					int whichNumber = item - numCount * 2 - 2;
					// The chosen number replaces the typed text and editing is switched on with
					// the keypad showing, so the user can change it before calling.
					try {
						String num = contact.phoneNumbers.get(whichNumber).cleanNumber;
						clearFilter();
						showListButton();
						numberButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXTSIZE);
						addFilter(num);
						hideShowKeyboard(false);
						numberButton.setEditEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (item == numCount * 3 + 2) {
					// Deletes call-log rows whose date equals the last call's date, then calls
					// onResume to rebuild the list.
					getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date='" + contact.lastCall.date + "'",
							null);
					onResume();
				} else if (item > numCount * 3 + 2 && item <= numCount * 4 + 2) {
					int whichNumber = item - numCount * 3 - 3;
					// The leading "%" matches any logged number ending with the clean number, e.g.
					// "5551234" also removes calls logged as "+15551234".
					getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number like ?",
							new String[] { "%" + contact.phoneNumbers.get(whichNumber).cleanNumber });
					onResume();
				} else if (item == numCount * 4 + 3) {
					for (int i = 0; i < numCount; i++) {
						getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number like ?",
								new String[] { "%" + contact.phoneNumbers.get(i).cleanNumber });
					}
					onResume();
				}
			}
		});
		AlertDialog accountsAlert = builder.create();
		accountsAlert.show();
		return true;
	}

	/**
	 * Menu for a contact without call history: 3n + 1 items, e.g. n = 1 gives 0 view or add, 1
	 * call, 2 text, 3 edit.
	 */
	public boolean showDialogContactNotContacted(Contact contact) {
		int i;
		int numCount = contact.phoneNumbers.size();
		int itemsCount = numCount * 3 + 1;
		int menuItems = 0;
		CharSequence[] items = new CharSequence[itemsCount];
		if (contact.name.equals("(" + getString(R.string.unknown_number) + ")")) {
			items[0] = getString(R.string.add_to_contact);
		} else {
			items[0] = getString(R.string.view_contact);
		}
		menuItems++;
		for (i = menuItems; i <= numCount + 1 - 1; i++)
			items[i] = getString(R.string.call_contact) + " " + contact.phoneNumbers.get(i - 1).number;
		menuItems = i;
		for (i = menuItems; i <= numCount + menuItems - 1; i++)
			items[i] = getString(R.string.send_sms) + " " + contact.phoneNumbers.get(i - menuItems).number;
		menuItems = i;
		for (i = menuItems; i <= numCount + menuItems - 1; i++)
			items[i] = String.format(getString(R.string.edit_number), contact.phoneNumbers.get(i - menuItems).number);

		ArrayAdapter<CharSequence> itemsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_list_item,
				items);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(contact.name);
		builder.setIcon(contact.photo == null ? null : new BitmapDrawable(contact.photo));
		builder.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					if (contact.id != 0) {
						showContact(contact.id);
					} else {
						addContact(contact.phoneNumbers.get(0).cleanNumber);
					}
				} else if (item > 0 && item <= numCount) {
					callNumber(contact.phoneNumbers.get(item - 1).cleanNumber);
				} else if (item > numCount && item <= numCount * 2) {
					sendMessage(contact.phoneNumbers.get(item - numCount - 1).cleanNumber);
				} else if (item > numCount * 2 && item <= numCount * 3) {
					try {
						String num = contact.phoneNumbers.get(item - numCount * 2 - 1).cleanNumber;
						clearFilter();
						showListButton();
						numberButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXTSIZE);
						addFilter(num);
						hideShowKeyboard(false);
						numberButton.setEditEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		AlertDialog accountsAlert = builder.create();
		accountsAlert.show();
		return true;
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any theme change sets restart, so the fresh instance's setCustomTheme applies it,
		// including values such as "jp" or custom names that this block does not map.
		if (key.equals("appTheme")) {
			appTheme = prefs.getString("appTheme", "");
			if (appTheme.equals("light")) {
				setTheme(R.style.Theme_Light);
				efAdTheme = R.style.contact_view_lt;
			} else if (appTheme.equals("dark")) {
				setTheme(R.style.Theme_Dark);
				efAdTheme = R.style.contact_view_dk;
			} else if (appTheme.equals("black")) {
				setTheme(R.style.Theme_Black);
				efAdTheme = R.style.contact_view_bl;
			} else if (appTheme.equals("ics")) {
				setTheme(R.style.Theme_ICS);
				efAdTheme = R.style.contact_view_ics;
			}
			restart = true;			
		}
		// These keys change which contacts are listed or how rows look, so the adapter is updated
		// and the service asked to rebuild its list.
		if (key.equals("contactsWithCallLog") || key.equals("hideContactIcon") || key.equals("showBars")) {
			contactsWithCallLog = prefs.getBoolean("contactsWithCallLog", true);
			if (fullVersion) {
				hideContactIcon = prefs.getBoolean("hideContactIcon", false);	
			}
			showBars = prefs.getBoolean("showBars", true);
			efAd.contactWithCallLog = contactsWithCallLog;
			efAd.hideContactIcon = hideContactIcon;
			efAd.showBars = showBars;
			// mBoundService is null before the connection is made and after it is lost; the
			// NullPointerException is swallowed and the contacts are not rebuilt.
			try {
				mBoundService.updateContacts();
			} catch (NullPointerException e) {}
		}
		// Full-version settings are ignored here while fullVersion is false.
		if (fullVersion) {
			if (key.equals("sortingMethod")) {
				String sortMeth = prefs.getString("sortingMethod", "1");
				// Integer.parseInt throws on a non-numeric string; the stored values come from the
				// settings screen.
				this.sortingMethod = Integer.parseInt(sortMeth);
				efAd.setSorting(sortingMethod);
			}
			if (key.equals("onClickAction")) {
				onClickAction = Integer.parseInt(prefs.getString("onClickAction", "1"));
			}
			if (key.equals("allowOrientationChange")) {
				allowOrientationChange = prefs.getBoolean("allowOrientationChange", true);
				if (allowOrientationChange) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			if (key.equals("showLastUsedNumber")) {
				try {
					mBoundService.updateContacts();
				} catch (NullPointerException e) {}
			}
			if (key.equals("enabled_accounts")) {
				try {
					mBoundService.updateContacts();
				} catch (NullPointerException e) {}
			}
		}
		// Stopping the service drops its contact list; after restart the new onCreate starts and
		// binds a fresh service that loads contacts in the new language.
		if (key.equals("language")) {
			if (mConnection != null)
				doUnbindService();
			Intent i = new Intent(this, ContactsService.class);
			stopService(i);
			restart = true;
		}
	}

	/**
	 * Re-applies the chosen locale, then picks the flipper page: 1 while loading, 2 when the
	 * adapter has no groups, 0 for the list.
	 */
	public void showListButton() {
		changeLanguage(null);
		if (mIsLoading) {
			flipper.setDisplayedChild(1);
		} else if ( efAd.getGroupCount() <= 0 ) {
			flipper.setDisplayedChild(2);
		} else {
			flipper.setDisplayedChild(0);			
		}		
	}

	/**
	 * Every override defers to the base class; the detector only feeds list touches through so
	 * onTouch returns its result.
	 */
	public class ListGesture extends GestureDetector.SimpleOnGestureListener {

		public ListGesture() {
			super();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	}

	
	public class KeyboardGesture extends GestureDetector.SimpleOnGestureListener {

		public KeyboardGesture() {
			super();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Each keypad touch-down vibrates for vibrationLength milliseconds when vibration is
			// on; the Vibrator is fetched once and kept.
			if (vibrate) {
				if (vibrator == null)
					vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(vibrationLength);
			}
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handled = false;
			// A fling with more than 250 px of vertical travel is ignored. Otherwise the first
			// axis over 30 px wins: horizontal calls the swipe hooks, an upward fling shows the
			// keypad and a downward one hides it, e.g. from y = 400 to y = 350 with no horizontal
			// move shows it.
			if (Math.abs(e1.getY() - e2.getY()) > 250)
				return false;
			
			if (e1.getX() - e2.getX() > 30)
				onKeyboardSwipeLeft();
			else if (e2.getX() - e1.getX() > 30)
				onKeyboardSwipeRight();
			else if (e1.getY() - e2.getY() > 30)
				hideShowKeyboard(false);
			else if (e2.getY() - e1.getY() > 30)
				hideShowKeyboard(true);
			handled = super.onFling(e1, e2, velocityX, velocityY);
			return handled;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	}

	/**
	 * Hooks for horizontal keypad flings; they do nothing.
	 */
	public void onKeyboardSwipeLeft() {
	}

	public void onKeyboardSwipeRight() {
	}

	/**
	 * Finishes this instance and starts a new Dialer without transition animations; the new intent
	 * carries no dial data.
	 */
	public void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(new Intent(getApplicationContext(), Dialer.class));
	}

	public void closeApp() {
		finish();
	}

	/**
	 * Writes defaults for any missing preference keys, then copies the preferences into fields;
	 * called only from onCreate.
	 */
	private void initPreferences() {
		// Orientation is locked to portrait unless the full version allows rotation.
		allowOrientationChange = fullVersion && prefs.getBoolean("allowOrientationChange", false);
		if (!allowOrientationChange) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// "default" means the system language in changeLanguage.
		if (!prefs.contains("language")) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("language", "default");
			prefsEditor.commit();
		}
		// First launch seeds theme, sound and list defaults and stores the current time as
		// firstRun; firstRunDate prefers the package's install time on API 9 and above.
		if (!prefs.contains("firstRun")) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("appTheme", "ics");
			prefsEditor.putBoolean("playDTMF", false);
			prefsEditor.putBoolean("vibrate", false);
			prefsEditor.putLong("firstRun", System.currentTimeMillis());
			prefsEditor.putBoolean("contactsWithCallLog", true);
			prefsEditor.putString("sortingMethod", "4");
			if (Build.VERSION.SDK_INT >= 9) {
				try {
					firstRunDate = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
				} catch (PackageManager.NameNotFoundException e) {
					firstRunDate = System.currentTimeMillis();
				}
			} else
				firstRunDate = System.currentTimeMillis();
			prefsEditor.commit();
		}
		if (!prefs.contains("clearNotification")) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("clearNotification",false);
			prefsEditor.commit();
		}
		if (!prefs.contains("hideKeyboardLandscape")) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("hideKeyboardLandscape",false);
			prefsEditor.commit();
		}
		if (!prefs.contains("useVolumeKeys")) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("useVolumeKeys", true);
			prefsEditor.commit();
		}
		// This branch runs at startup because fullVersion is still true; the else branch holds the
		// restricted values also used by readPreferences.
		if (fullVersion) {
			if (!prefs.contains("hideKeyboard")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("hideKeyboard", true);
				prefsEditor.commit();
			}
			if (!prefs.contains("showKeyboard")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("showKeyboard", true);
				prefsEditor.commit();
			}
			if (!prefs.contains("swipeRightListAction")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("swipeRightListAction", "4");
				prefsEditor.putString("swipeLeftListAction", "2");
				prefsEditor.commit();
			}
			if (!prefs.contains("onClickAction")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("onClickAction", "0");
				prefsEditor.commit();
			}
			if (!prefs.contains("askBeforeSpeedDial")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("askBeforeSpeedDial", false);
				prefsEditor.putBoolean("askBeforeCall", false);
				prefsEditor.putBoolean("closeAfterCall", false);
				prefsEditor.putInt("closeAfterCallDuration", 1);
				prefsEditor.putBoolean("searchInside", false);
				prefsEditor.putBoolean("hideContactIcon", false);
				prefsEditor.commit();
			}
			if (!prefs.contains("showBars")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("showBars", true);
				prefsEditor.commit();
			}
			if (!prefs.contains("sortingMethod")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("sortingMethod", "4");
				prefsEditor.commit();
			}
			if (!prefs.contains("showLastUsedNumber")) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("showLastUsedNumber", false);
				prefsEditor.commit();
			}
			hideKeyboardOnTouch = prefs.getBoolean("hideKeyboard", true);
			showKeyboard = prefs.getBoolean("showKeyboard", true);
			swipeRightListAction = Integer.parseInt(prefs.getString("swipeRightListAction", "4"));
			swipeLeftListAction = Integer.parseInt(prefs.getString("swipeLeftListAction", "2"));
			onClickAction = Integer.parseInt(prefs.getString("onClickAction", "0"));
			askBeforeSpeedDial = prefs.getBoolean("askBeforeSpeedDial", false);
			askBeforeCall = prefs.getBoolean("askBeforeCall", false);
			closeAfterCall = prefs.getBoolean("closeAfterCall", false);
			closeAfterCallDuration = prefs.getInt("closeAfterCallDuration", 1);
			searchInside = prefs.getBoolean("searchInside", false);
			hideContactIcon = prefs.getBoolean("hideContactIcon", false);
			sortingMethod = Integer.parseInt(prefs.getString("sortingMethod", "4"));
			// The stored timestamp is replaced by the install time where API 9 provides it, so
			// clearing preferences does not restart the trial there.
			firstRunDate = prefs.getLong("firstRun", 0);
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				try {
					firstRunDate = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
				} catch (PackageManager.NameNotFoundException e) {
					firstRunDate = System.currentTimeMillis();
				}
			}
		} else {
			hideKeyboardOnTouch = true;
			showKeyboard = true;
			swipeRightListAction = 4;
			swipeLeftListAction = 2;
			onClickAction = 1;
			askBeforeSpeedDial = false;
			askBeforeCall = false;
			closeAfterCall = false;
			searchInside = false;
			hideContactIcon = false;
			sortingMethod = 1;
		}
		// These settings are read in both versions.
		mUseVolumeKeys = prefs.getBoolean("useVolumeKeys", true);
		showBars = prefs.getBoolean("showBars", true);
		contactsWithCallLog = prefs.getBoolean("contactsWithCallLog", true);
		appTheme = prefs.getString("appTheme", "light");
		playDTMF = prefs.getBoolean("playDTMF", false);
		vibrate = prefs.getBoolean("vibrate", false);
		clearNotification = prefs.getBoolean("clearNotification", false);
		vibrationLength = prefs.getInt("vibrationDuration", 35);
		LogMissedAsk = prefs.getBoolean("LogMissedAsk", false);
		// Applies the chosen language before the layout is inflated.
		changeLanguage(null);
		SharedPreferences.Editor prefsEd = prefs.edit();
		// The previous launch's process id is read before the current one is stored, so onCreate
		// can hand it to mLogCollector.
		oldPid = prefs.getInt("oldPid", 0);
		prefsEd.putInt("oldPid", android.os.Process.myPid());
		prefsEd.commit();
	}

	private ViewGroup keyboard;
	private Button hideKeyboard;

	public KeyButton key0;
	public KeyButton key1;
	public KeyButton key2;
	public KeyButton key3;
	public KeyButton key4;
	public KeyButton key5;
	public KeyButton key6;
	public KeyButton key7;
	public KeyButton key8;
	public KeyButton key9;
	public KeyButton keyStar;
	public KeyButton keyHash;

	View.OnClickListener keyClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Tones are only prepared for digit keys; back, hide, call and new-contact presses
			// never play one.
			boolean playTone = playDTMF;
			if (!(v.getId() == R.id.backButton || v.getId() == R.id.hideButton || v.getId() == R.id.number || v.getId() == R.id.buttonNewContact) && playDTMF) {
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audio.getRingerMode();
				int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
				// Ring volume becomes a percentage of its maximum, e.g. 5 of 7 gives 500 / 7 = 71
				// in integer maths; a silent or vibrate ringer uses volume 0.
				currentVolume = (currentVolume * 100) / audio.getStreamMaxVolume(AudioManager.STREAM_RING);
				try {
					if (tone != null)
						tone.release();
					if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
						tone = new ToneGenerator(AudioManager.STREAM_DTMF, 0);
					} else {
						tone = new ToneGenerator(AudioManager.STREAM_DTMF, currentVolume);
					}
				} catch (RuntimeException exc) {
					playTone = false;
					Log.e("evletix", "WARNING! can't init ToneGenerator, " + exc);
				}
			}
			switch (v.getId()) {
			case R.id.buttonNewContact:
				numberButton.setEditEnabled(false);
				addContact();
				break;
			case R.id.backButton:
				removeFilter();
				break;
			case R.id.hideButton:
				numberButton.setEditEnabled(false);
				hideKeyboard();
				break;
			case R.id.number:
				call();
				break;
			case R.id.key1:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_1, 150);
				addFilter("1");
				break;
			case R.id.key2:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_2, 150);
				addFilter("2");
				break;
			case R.id.key3:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_3, 150);
				addFilter("3");
				break;
			case R.id.key4:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_4, 150);
				addFilter("4");
				break;
			case R.id.key5:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_5, 150);
				addFilter("5");
				break;
			case R.id.key6:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_6, 150);
				addFilter("6");
				break;
			case R.id.key7:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_7, 150);
				addFilter("7");
				break;
			case R.id.key8:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_8, 150);
				addFilter("8");
				break;
			case R.id.key9:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_9, 150);
				addFilter("9");
				break;
			case R.id.keyStar:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_S, 150);
				addFilter("*");
				break;
			case R.id.key0:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_0, 150);
				addFilter("0");
				break;
			case R.id.keyHash:
				if (playTone)
					tone.startTone(ToneGenerator.TONE_DTMF_P, 150);
				addFilter("#");
				break;
			}
			// Clearing the field makes the next digit click create a new generator.
			tone = null;
		}

	};

	View.OnLongClickListener keyLongClickListener = new View.OnLongClickListener() {

		// Returns true even in the trial so a long press never also triggers the key's click.
		public boolean onLongClick(View v) {
			if (fullVersion) {
				switch (v.getId()) {
				case R.id.key1:
					speedDial(1);
					break;
				case R.id.key2:
					speedDial(2);
					break;
				case R.id.key3:
					speedDial(3);
					break;
				case R.id.key4:
					speedDial(4);
					break;
				case R.id.key5:
					speedDial(5);
					break;
				case R.id.key6:
					speedDial(6);
					break;
				case R.id.key7:
					speedDial(7);
					break;
				case R.id.key8:
					speedDial(8);
					break;
				case R.id.key9:
					speedDial(9);
					break;
				}
			}
			return true;
		}
	};

	/**
	 * Both handlers are created with the activity on the main thread, so their messages run there
	 * and may touch views.
	 */
	final MyHandler handler = new MyHandler();
	final MyHandler2 handler2 = new MyHandler2();

	/**
	 * Fills the adapter with cList after a contacts update and re-applies the typed number as
	 * filter unless the placeholder is showing. isHandlingMessage is shared with
	 * onServiceConnected so a second fill is skipped while one is in progress.
	 */
	class MyHandler extends Handler {
		public boolean isHandlingMessage = false;

		@Override
		public void handleMessage(Message msg) {
			Log.i("myDialer", "handleMessage 1");
			if (!isHandlingMessage) {
				Log.i("myDialer", "handleMessage 2");
				isHandlingMessage = true;
				efAd.clearFilter();
				// mIsLoading brackets the refill so showListButton shows the loading page during
				// it and then the list or empty page.
				mIsLoading = true;
				showListButton();
				efAd.setContactList(cList);
				String fil = numberButton.getText().toString();
				if (!fil.equals(getString(R.string.call_button)))
					efAd.addFilter(fil);
				mIsLoading = false;
				showListButton();
				isHandlingMessage = false;
			}
		}
	}

	/**
	 * Clears the list and shows the loading page when the service starts rebuilding contacts; a
	 * message with arg1 == 1 is ignored.
	 */
	class MyHandler2 extends Handler {
		public boolean isHandlingMessage = false;

		@Override
		public void handleMessage(Message msg) {
			Log.i("myDialer", "handleMessage2 1");
			if (!isHandlingMessage && msg.arg1 != 1) {
				Log.i("myDialer", "handleMessage2 2");
				mIsLoading = true;
				isHandlingMessage = true;
				efAd.clear();
				showListButton();
				isHandlingMessage = false;
				changeLanguage(null);
			}
		}
	}

	/**
	 * Trying to remove a number.
	 * 
	 */
	public void removeFilter() {
		// Deletes the character before the cursor and refits the text, e.g. "5551" with the cursor
		// at 4 becomes "555" with the cursor at 3; a cursor at 0 deletes nothing.
		int count = efAd.getGroupCount();
		for (int i = 0; i < count; i++)
			mDialerListView.collapseGroup(i);
		String text = numberButton.getText().toString();
		if (text.length() > 0 && !text.equals(getString(R.string.call_button))) {
			int cursorPos = numberButton.getSelectionStart();
			if (cursorPos > 0) {
				cursorPos--;
				text = new StringBuilder(text).deleteCharAt(cursorPos).toString();
			}
			float INITIAL_TEXTSIZE = numberButton.getTextSize();
			// Limits in pixels, and the usable width is the button width minus 45 dp.
			float MAXTEXTSIZE = MAX_TEXTSIZE * getResources().getDisplayMetrics().scaledDensity;
			float MINTEXTSIZE = MIN_TEXTSIZE * getResources().getDisplayMetrics().scaledDensity;
			// the width of the TextView, in pixels
			int TEXTVIEW_WIDTH = numberButton.getWidth()
					- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, getResources()
							.getDisplayMetrics());
			// When the last digit goes, the placeholder returns and editing is switched off.
			if (text.equals("")) {
				numberButton.setText(getString(R.string.call_button));
				numberButton.setEditEnabled(false);
			} else {
				numberButton.setText(text);
				numberButton.setSelection(cursorPos);
			}
			efAd.clearFilter();
			// The filter is rebuilt from the edited text, which may be empty.
			efAd.addFilter(text);
			showListButton();
			float size = INITIAL_TEXTSIZE;
			// First grows in 2 px steps while the text fits and is under the maximum, then shrinks
			// while it overflows and is above the minimum, e.g. 40 px text 200 px wide in 300 px
			// grows towards 52 px.
			while (numberButton.getPaint().measureText(text) < TEXTVIEW_WIDTH && size < MAXTEXTSIZE) {
				size += 2;
				numberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
			while (numberButton.getPaint().measureText(text) >= TEXTVIEW_WIDTH && size > MINTEXTSIZE) {
				size -= 2;
				numberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
		mDialerListView.setAdapter(efAd);
	}

	/**
	 * In portrait this toggles the keypad; in landscape it only shows the keypad when
	 * hideKeyboardLandscape is off and otherwise changes nothing. The button shows the opposite
	 * action, with the "light" theme's icons for "light" and the dark icons for all other themes.
	 */
	public void hideKeyboard() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (keyboardHidden == false) {
				keyboard.setVisibility(View.GONE);
				if (appTheme.equals("light")) {
					hideKeyboard.setBackgroundResource(R.drawable.key_show_lt_x);
				} else {
					hideKeyboard.setBackgroundResource(R.drawable.key_show_dk_x);
				}
				keyboardHidden = true;
			} else {
				keyboard.setVisibility(View.VISIBLE);
				if (appTheme.equals("light")) {
					hideKeyboard.setBackgroundResource(R.drawable.key_hide_lt_x);
				} else {
					hideKeyboard.setBackgroundResource(R.drawable.key_hide_dk_x);
				}
				keyboardHidden = false;
			}
		} else {
			if (hideKeyboardLandscape == false) {
				keyboard.setVisibility(View.VISIBLE);
				if (appTheme.equals("light")) {
					hideKeyboard.setBackgroundResource(R.drawable.key_hide_lt_x);
				} else {
					hideKeyboard.setBackgroundResource(R.drawable.key_hide_dk_x);
				}
				keyboardHidden = false;
			}
		}
	}

	/**
	 * In landscape the argument is ignored and hideKeyboardLandscape decides.
	 */
	public void hideShowKeyboard(boolean hide) {
		boolean hiddenFlag;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			hiddenFlag = hide;
		} else {
			hiddenFlag = hideKeyboardLandscape;
		}
		if (hiddenFlag) {
			keyboard.setVisibility(View.GONE);
			if (appTheme.equals("light")) {
				hideKeyboard.setBackgroundResource(R.drawable.key_show_lt_x);
			} else {
				hideKeyboard.setBackgroundResource(R.drawable.key_show_dk_x);
			}
			keyboardHidden = true;
		} else {
			keyboard.setVisibility(View.VISIBLE);
			if (appTheme.equals("light")) {
				hideKeyboard.setBackgroundResource(R.drawable.key_hide_lt_x);
			} else {
				hideKeyboard.setBackgroundResource(R.drawable.key_hide_dk_x);
			}
			keyboardHidden = false;
		}
	}

	/**
	 * Dials the typed number; with none typed and a non-empty list it falls back to
	 * selectedNumber, then the selected group's current phone, then the first group's; with
	 * nothing to dial it does nothing.
	 */
	public void call() {
		String text = numberButton.getText().toString();
		if (text.equals(getString(R.string.call_button)))
			text = "";
		if (text.length() == 0 && efAd.getGroupCount() > 0) {
			if (!selectedNumber.equals(""))
				text = selectedNumber;
			else if (selectedItem != -1)
				text = efAd.getPhone(selectedItem);
			else
				text = efAd.getPhone(0);
		}
		if (text.length() != 0)
			callNumber(text);
	}

	public void addContact() {
		String text = numberButton.getText().toString();
		Intent i = new Intent();
		// Asks the contacts app to show the contact with this number or create one; the text is
		// used as it appears on the button.
		i.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
		i.setData(Uri.fromParts("tel", text, null));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the contact menu for a group; positions past the end return false, and the menu type
	 * depends on whether the contact has a last call.
	 */
	public boolean onListItemClick(int pos) {
		boolean handled;
		if (pos >= efAd.getGroupCount()) {
			handled = false;
		} else {
			Contact contact = efAd.getGroup(pos);
			if (contact.lastCall != null) {
				handled = showDialogContactContacted(contact);
			} else {
				handled = showDialogContactNotContacted(contact);
			}
		}
		return handled;
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale is re-applied to the new configuration and the button shows the placeholder
		// in the current language.
		changeLanguage(newConfig);
		numberButton.setText(getString(R.string.call_button));
	}

	/**
	 * Called by ContactsService; each callback only posts a message so list and view changes
	 * happen in the main-thread handlers.
	 */
	private class ContactsChangedListenerImpl implements ContactsService.ContactsChangedListener {

		public void onUpdatingContacts() {
			Log.i("myDialer", "onUpdatingContacts...");

			Message msg = handler2.obtainMessage();
			msg.arg1 = 0;
			handler2.sendMessage(msg);
		}

		public void onUpdatedConacts(List<Contact> contactList) {
			Log.i("myDialer", "onUpdatedContacts...");
			// The list is stored before sending so MyHandler reads the new one.
			cList = contactList;
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}

	private ContactsService mBoundService;
	private ContactsChangedListenerImpl mContactsChangedListener;
	private MyServiceConnection mConnection = null;
	private boolean mIsBound;

	private class MyServiceConnection implements ServiceConnection {

		/**
		 * Registers the listener and fills the adapter at once from the service's current list
		 * unless a handler fill is running; an empty list waits for the listener, and a null list
		 * only re-applies the locale.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((ContactsService.LocalBinder) service).getService();
			mContactsChangedListener = new ContactsChangedListenerImpl();
			mBoundService.setContactsChangedListener(mContactsChangedListener);
			List<Contact> list = mBoundService.getContactList();
			efAd.clearFilter();
			if (list != null) {
				if (!handler.isHandlingMessage) {
					if (list.size() > 0) {
						handler.isHandlingMessage = true;
						mIsLoading = true;
						efAd.setContactList(list);
						showListButton();
						String fil = numberButton.getText().toString();
						if (!fil.equals(getString(R.string.call_button)))
							efAd.addFilter(fil);
						mIsLoading = false;
						showListButton();
						handler.isHandlingMessage = false;
					}
				}
			} else {
				changeLanguage(null);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes the later updateContacts calls fail with a
			// NullPointerException that their callers swallow.
			mBoundService = null;
		}
	}

	void doBindService() {
		bindService(new Intent(this, ContactsService.class), mConnection, Context.BIND_AUTO_CREATE);
		// mIsBound lets doUnbindService skip unbindService when there is no binding, and makes
		// repeated calls unbind once.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Reads the same settings as initPreferences without writing defaults, plus
	 * hideKeyboardLandscape; the list view is initialised first.
	 */
	private void readPreferences() {
		mDialerListView.init();
		allowOrientationChange = fullVersion && prefs.getBoolean("allowOrientationChange", false);
		if (fullVersion) {
			hideKeyboardOnTouch = prefs.getBoolean("hideKeyboard", true);
			showKeyboard = prefs.getBoolean("showKeyboard", true);
			swipeRightListAction = Integer.parseInt(prefs.getString("swipeRightListAction", "4"));
			swipeLeftListAction = Integer.parseInt(prefs.getString("swipeLeftListAction", "2"));
			onClickAction = Integer.parseInt(prefs.getString("onClickAction", "0"));
			askBeforeSpeedDial = prefs.getBoolean("askBeforeSpeedDial", false);
			askBeforeCall = prefs.getBoolean("askBeforeCall", false);
			closeAfterCall = prefs.getBoolean("closeAfterCall", false);
			searchInside = prefs.getBoolean("searchInside", false);
			hideContactIcon = prefs.getBoolean("hideContactIcon", false);
			sortingMethod = Integer.parseInt(prefs.getString("sortingMethod", "4"));
			firstRunDate = prefs.getLong("firstRun", 0);
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				try {
					firstRunDate = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
				} catch (PackageManager.NameNotFoundException e) {
					firstRunDate = System.currentTimeMillis();
				}
			}
		} else {
			hideKeyboardOnTouch = true;
			showKeyboard = true;
			swipeRightListAction = 4;
			swipeLeftListAction = 2;
			onClickAction = 1;
			askBeforeSpeedDial = false;
			askBeforeCall = false;
			closeAfterCall = false;
			searchInside = false;
			hideContactIcon = false;
			sortingMethod = 1;
		}
		mUseVolumeKeys = prefs.getBoolean("useVolumeKeys", true);
		showBars = prefs.getBoolean("showBars", true);
		contactsWithCallLog = prefs.getBoolean("contactsWithCallLog", true);
		appTheme = prefs.getString("appTheme", "light");
		playDTMF = prefs.getBoolean("playDTMF", false);
		vibrate = prefs.getBoolean("vibrate", false);
		clearNotification = prefs.getBoolean("clearNotification", false);
		vibrationLength = prefs.getInt("vibrationDuration", 35);
		LogMissedAsk = prefs.getBoolean("LogMissedAsk", false);
		hideKeyboardLandscape = prefs.getBoolean("hideKeyboardLandscape", true);
		changeLanguage(null);
	}

	
	/**
	 * Built-in theme names map straight to a theme and adapter style. Any other name is loaded
	 * from its settings.xml and mapped by its base theme; if that fails, ICS is used, and an
	 * unknown base theme leaves the current theme and the initial ICS adapter style.
	 */
	private void setCustomTheme() {
		if (appTheme.equals("light")) {
			setTheme(R.style.Theme_Light);
			efAdTheme = R.style.contact_view_lt;
		} else if (appTheme.equals("dark")) {
			setTheme(R.style.Theme_Dark);
			efAdTheme = R.style.contact_view_dk;
		} else if (appTheme.equals("black")) {
			setTheme(R.style.Theme_Black);
			efAdTheme = R.style.contact_view_bl;
		} else if (appTheme.equals("ics")) {
			setTheme(R.style.Theme_ICS);
			efAdTheme = R.style.contact_view_ics;
		} else if (appTheme.equals("jp")) {
			setTheme(R.style.Theme_JP);
			efAdTheme = R.style.contact_view_jp;
		} else {
			settings = readSettings(appTheme);
			if (settings != null) {
				if (settings.baseAppTheme.equals("light")) {
					setTheme(R.style.Theme_Light);
					efAdTheme = R.style.contact_view_lt;
				} else if (settings.baseAppTheme.equals("dark")) {
					setTheme(R.style.Theme_Dark);
					efAdTheme = R.style.contact_view_dk;
				} else if (settings.baseAppTheme.equals("black")) {
					setTheme(R.style.Theme_Black);
					efAdTheme = R.style.contact_view_bl;
				} else if (settings.baseAppTheme.equals("ics")) {
					setTheme(R.style.Theme_ICS);
					efAdTheme = R.style.contact_view_ics;
				} else if (settings.baseAppTheme.equals("jp")) {
					setTheme(R.style.Theme_JP);
					efAdTheme = R.style.contact_view_jp;
				}
			} else {
				setTheme(R.style.Theme_ICS);
				efAdTheme = R.style.contact_view_ics;
			}
		}
	}

	/**
	 * Parses a custom theme, e.g. appTheme "mytheme" reads <files dir>/mytheme/settings.xml. Any
	 * failure, such as a missing file or bad XML, is printed and returns null.
	 */
	private Settings readSettings(final String settingsName) {
		Settings settings;
		try {
			/** Handling XML */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Parsers that do not support switching off external entities throw here; parsing then
			// continues with their defaults.
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support switching these features
			}
			File file = new File(this.getFilesDir() + "/" + settingsName + "/settings.xml");

			/** Create handler to handle XML Tags */
			SettingsXMLHandler settingsXMLHandler = new SettingsXMLHandler();
			xr.setContentHandler(settingsXMLHandler);
			// try-with-resources closes the stream even when parsing throws.
			try (FileInputStream fis = new FileInputStream(file)) {
				xr.parse(new InputSource(fis));
			}
			settings = settingsXMLHandler.getSettings();
		} catch (Exception e) {
			e.printStackTrace();
			settings = null;
		}
		return settings;
	}

	/**
	 * Null or empty numbers are ignored; askBeforeCall decides between the confirmation dialog and
	 * an immediate call.
	 */
	private void callNumber(String number) {		
		if (number != null && number.length() != 0) {
			if (askBeforeCall)
				callDialog(number);
			else
				callIntent(number);
		}
	}

	/**
	 * Same as callNumber but governed by askBeforeSpeedDial.
	 */
	private void speedCall(String number) {
		if (number != null && number.length() != 0) {
			if (askBeforeSpeedDial)
				callDialog(number);
			else
				callIntent(number);
		}
	}

	private void callIntent(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL);
		// Encoding keeps '#' and similar characters inside the URI, e.g. "*123#" becomes
		// "tel:*123%23".
		intent.setData(Uri.parse("tel:" + Uri.encode(number)));
		try {
			startActivity(intent);
			// After the call starts, the screen backs out after closeAfterCallDuration seconds
			// when closeAfterCall is on.
			if (closeAfterCall)
				serviceHandler.postDelayed(moveToBackTask, closeAfterCallDuration * 1000);
		} catch (SecurityException ex) {
			ex.printStackTrace();
			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(Dialer.this);
				alert.setTitle("Error!");
				alert
						.setMessage("Android didn't grant android.permission.CALL_PHONE for myDialer necessary to make a call");
				alert.setPositiveButton("Ok", null);
				alert.show();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void callDialog(String number) {
		ContentResolver cr = getContentResolver();
		Cursor lookupNum = null;

		// Looks up a display name so the prompt reads "Name (number)", falling back to the bare
		// number when nothing matches or the query fails.
		Uri uri = Uri
				.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = number;

		try {
			lookupNum = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		} catch (IllegalStateException exc) {
			Log.e("evletix", "WARNING! lookup query exc, " + exc);
		}

		if (lookupNum != null) {
			if (lookupNum.getCount() > 0) {
				lookupNum.moveToFirst();
				name = lookupNum.getString(1) + " (" + number + ")";
			}
			// The cursor is closed whether or not a match was found.
			lookupNum.close();
		}
		final String num = number;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.call_title));
		alert.setMessage(String.format(getString(R.string.call_message), name));
		alert.setPositiveButton(getString(R.string.call_yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				callIntent(num);
			}
		});
		alert.setNegativeButton(getString(R.string.call_no), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * List touches hide the keypad when hideKeyboardOnTouch is on, end editing, and go to
	 * listGesture; all other views go to keyboardGesture. The detector's result is returned.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean onTouchEvent;
		if (v == mDialerListView) {
			if (hideKeyboardOnTouch)
				hideShowKeyboard(true);
			numberButton.setEditEnabled(false);
			onTouchEvent = listGesture.onTouchEvent(event);
		} else {
			onTouchEvent = keyboardGesture.onTouchEvent(event);
		}
		return onTouchEvent;
	}

	/**
	 * Marks new missed calls in the call log as read, then tries to clear their notification. With
	 * MODIFY_PHONE_STATE it calls the telephony service through reflection; without it, it
	 * broadcasts a clear action to a receiver that handles it, or, before ICS with
	 * clearNotification on, briefly opens the system call log.
	 */
	public void cancelMissedCallNotification() {
		final String[] PROJECTION = new String[] { CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
				CallLog.Calls.CACHED_NUMBER_TYPE };
		final String SELECTION = CallLog.Calls.NEW + " == 1 ";
		int count;
		Cursor cur;
		try {
			cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, SELECTION, null, null);
			// A null cursor or a query error leaves the log and notification untouched.
			if (cur == null)
				return;
		} catch (SQLiteException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		}
		count = cur.getCount();
		cur.close();
		if (count > 0) {
			ContentValues args = new ContentValues();
			args.put(CallLog.Calls.NEW, 0);
			try {
				getContentResolver().update(CallLog.Calls.CONTENT_URI, args, "new=1", null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			}
			PackageManager pm = getPackageManager();
			// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
			// missing.
			if (pm.checkPermission("android.permission.MODIFY_PHONE_STATE", "com.evletix.dialer") != 0) {
				Intent notigoIntent = new Intent("thinkpanda.notigo.CLEAR_MISSED_CALL");
				List<ResolveInfo> list = pm.queryBroadcastReceivers(notigoIntent, PackageManager.GET_INTENT_FILTERS);
				if (list.size() > 0) {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("LogMissedAsk", false);
					prefsEditor.commit();
					LogMissedAsk = false;
					sendBroadcast(notigoIntent);
				} else if (clearNotification) {
					// From ICS on, opening the call log is not tried.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						return;
					Intent callsIntent = new Intent();
					callsIntent.setAction(Intent.ACTION_VIEW);
					callsIntent.setType("vnd.android.cursor.dir/calls");
					list = this.getPackageManager().queryIntentActivities(callsIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo ri : list) {
						if (LogMissedAsk) {
							Log.i("evletix", "package name: " + ri.activityInfo.packageName);
						}
						String packageName = ri.activityInfo.packageName;
						// Only call-log activities from a fixed list of packages are opened; the
						// first match is used and the method returns.
						if (packageName.equals("com.android.contacts")
								|| packageName.equals("com.android.htccontacts")
								|| packageName.equals("com.sonyericsson.android.socialphonebook") || packageName
								.equals("com.sec.android.app.dialertab")) {
							ComponentName cName = new ComponentName(ri.activityInfo.packageName,
									ri.activityInfo.name);
							callsIntent.setComponent(cName);
							// Request code 1234 lets finishActivity close the opened call log
							// after 500 ms, after which this screen's own intent is started again.
							startActivityForResult(callsIntent, 1234);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {

								public void run() {
									finishActivity(1234);
									Intent thisIntent = getIntent();
									startActivity(thisIntent);
								}
							}, 500);
							return;
						}
					}
					// When no call-log activity matched and LogMissedAsk is set, the user is asked
					// to send logs.
					if (LogMissedAsk) {
						showDialog(DIALOG_LOG_MISSED);
					}
				}
			} else {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("LogMissedAsk", false);
				prefsEditor.commit();
				LogMissedAsk = false;
				// Use reflection to get access to the telephony service, then
				// use that to cancel the notification
				try {
					// Every reflection step can fail on a given device; all failures are swallowed
					// and the notification stays.
					Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
					Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
					Object phoneService = getServiceMethod.invoke(null, "phone");
					Class<?> ITelephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
					Class ITelephonyStubClass = null;
					for (Class clazz : ITelephonyClass.getDeclaredClasses()) {
						if (clazz.getSimpleName().equals("Stub")) {
							ITelephonyStubClass = clazz;
							break;
						}
					}
					if (ITelephonyStubClass == null)
						return;
					Class IBinderClass = Class.forName("android.os.IBinder");
					Method asInterfaceMethod;
					asInterfaceMethod = ITelephonyStubClass.getDeclaredMethod("asInterface", IBinderClass);
					Object iTelephony = asInterfaceMethod.invoke(null, phoneService);
					if (iTelephony == null)
						return;
					Method cancelMissedCallsNotificationMethod = iTelephony.getClass().getMethod(
							"cancelMissedCallsNotification");
					cancelMissedCallsNotificationMethod.invoke(iTelephony);
				} catch (ClassNotFoundException e) {
				} catch (InvocationTargetException e) {
				} catch (NoSuchMethodException e) {
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Backs out while the screen is visible; otherwise sets hideOnResume so onResume repeats the
	 * attempt one second after the screen returns.
	 */
	class MoveToBackTask implements Runnable {
		public void run() {
			if (visible)
				onBackPressed();
			else
				hideOnResume = true;
		}
	}

	/**
	 * Reads slot numbers from keys such as "speedDial3" for key 3; an empty slot offers to open
	 * SpeedDial with the slot number in the extras, otherwise the number is dialled.
	 */
	public void speedDial(int keyDial) {
		final int key = keyDial;
		String number = prefs.getString("speedDial" + key, "");
		if (number.equals("")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.speed_dial_empty_title));
			alert.setMessage(getString(R.string.speed_dial_empty_message));

			alert.setPositiveButton(getString(R.string.speed_dial_empty_yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					Intent myIntent = new Intent(Dialer.this, SpeedDial.class);
					Bundle bundle = new Bundle();
					bundle.putInt("speedDial", key);
					myIntent.putExtras(bundle);
					startActivity(myIntent);
				}
			});

			alert.setNegativeButton(getString(R.string.speed_dial_empty_no),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();
		} else {
			speedCall(number);
		}
	}

	/**
	 * Inserts text at the cursor, with the placeholder treated as empty. A multi-character insert
	 * with the cursor at 0 and existing text appends instead, e.g. "555" plus "12" gives "55512"
	 * with the cursor at 5, while "555" plus "+" at 0 gives "+555" with the cursor at 1.
	 */
	public void addFilter(String numberText) {
		int count = efAd.getGroupCount();
		int i;
		for (i = 0; i < count; i++)
			mDialerListView.collapseGroup(i);
		String text = numberButton.getText().toString();
		int cursorPos = numberButton.getSelectionStart();
		if (text.equals(getString(R.string.call_button))) {
			text = "";
			cursorPos = 0;
		}
		if (cursorPos == 0 && text.length() > 0 && numberText.length() > 1)
			cursorPos = text.length();
		text = new StringBuilder(text).insert(cursorPos, numberText).toString();

		float INITIAL_TEXTSIZE = numberButton.getTextSize();
		float MINTEXTSIZE = MIN_TEXTSIZE * getResources().getDisplayMetrics().scaledDensity;
		// the width of the TextView, in pixels
		int TEXTVIEW_WIDTH = numberButton.getWidth()
				- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, getResources()
						.getDisplayMetrics());
		numberButton.setText(text);
		// Only reached with empty text, e.g. "" plus "5551234" puts the cursor at 7, the end.
		if (cursorPos == 0 && numberText.length() > 1)
			cursorPos = text.length();
		else
			cursorPos += numberText.length();
		numberButton.setSelection(cursorPos);
		// When SpecialCharSequenceMgr reports the text handled, the number is cleared and the list
		// reset; otherwise the list is filtered by the new text.
		if (SpecialCharSequenceMgr.handleChars(this, text)) {
			numberButton.setText(getString(R.string.call_button));
			count = efAd.getGroupCount();
			for (i = 0; i < count; i++)
				mDialerListView.collapseGroup(i);
			efAd.clearFilter();
			showListButton();
			numberButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXTSIZE);
		} else {
			efAd.clearFilter();
			efAd.addFilter(text);
		}
		showListButton();
		// Only shrinks, in 2 px steps down to the minimum; growing back happens in removeFilter.
		float size = INITIAL_TEXTSIZE;
		while (numberButton.getPaint().measureText(text) >= TEXTVIEW_WIDTH && size > MINTEXTSIZE) {
			size -= 2;
			numberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		mDialerListView.setAdapter(efAd);
	}

	/**
	 * Passes every number of the contact, visible ones first and then hidden ones, e.g. two
	 * visible and one hidden give a three-entry array, plus name and photo.
	 */
	private void showCallHistory(Contact contact) {
		Intent myIntent = new Intent(Dialer.this, CallHistory.class);
		Bundle bundle = new Bundle();
		int numCount = contact.phoneNumbers.size();
		int phonesCount = numCount + contact.hiddenPhoneNumbers.size();
		String[] numList = new String[phonesCount];
		for (int i = 0; i < phonesCount; i++)
			if (i < numCount)
				numList[i] = contact.phoneNumbers.get(i).cleanNumber;
			else
				numList[i] = contact.hiddenPhoneNumbers.get(i - numCount).cleanNumber;
		bundle.putString("contactName", contact.name);
		bundle.putStringArray("numberList", numList);
		myIntent.putExtras(bundle);
		myIntent.putExtra("contactPhoto", efAd.getContactPicture(contact));
		startActivity(myIntent);
	}

	/**
	 * Applies the "language" preference: "default" or empty means the current default language,
	 * any other value is used as a language code. Nothing changes when the value already equals
	 * the default locale's language, e.g. "de" on an "en" default switches the resources to
	 * German, and later calls skip because the default is then "de".
	 */
	private void changeLanguage(Configuration newConfig) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = prefs.getString("language", "default");
		String systemLang = Locale.getDefault().getLanguage();
		if (!lang.equals(systemLang)) {
			if (lang.equals("default") || lang.equals("")) {
				Locale locale = new Locale(systemLang);
				Locale.setDefault(locale);
				if (newConfig == null) {
					newConfig = getBaseContext().getResources().getConfiguration();					
				}
				newConfig.locale = locale;
				getBaseContext().getResources().updateConfiguration(newConfig,
						getBaseContext().getResources().getDisplayMetrics());
			} else {
				Locale locale = new Locale(lang);
				Locale.setDefault(locale);
				if (newConfig == null) {
					// With no configuration passed, the explicit-language branch starts from an
					// empty Configuration, unlike the default branch, which reuses the current
					// one.
					newConfig = new Configuration();
				}
				newConfig.locale = locale;
				getBaseContext().getResources().updateConfiguration(newConfig,
						getBaseContext().getResources().getDisplayMetrics());
			}
		}
	}

	AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {

		// Converts the flat position to a group or child: a group row takes the adapter's current
		// phone for that contact, a child row takes that exact number, and selectedItem is always
		// set to the group.
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			long packed = mDialerListView.getExpandableListPosition(position);
			int type = ExpandableListView.getPackedPositionType(packed);
			int group = ExpandableListView.getPackedPositionGroup(packed);
			int child = ExpandableListView.getPackedPositionChild(packed);

			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				selectedNumber = efAd.getPhone(group);
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				selectedNumber = efAd.getGroup(group).phoneNumbers.get(child).number;
			}
			selectedItem = group;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		// A long press opens the contact menu unless the row is being swiped; returning true stops
		// a click from following.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent instanceof SwipeExpandableListView) {
				SwipeExpandableListView swipeListView = ((SwipeExpandableListView) parent);
				if (!swipeListView.isSwiping()) {
					long packed = mDialerListView.getExpandableListPosition(position);
					int group = ExpandableListView.getPackedPositionGroup(packed);
					Dialer.this.onListItemClick(group);
				}
			}
			return true;
		}
	};

	ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		// Returning true keeps the list from expanding groups itself; onListGroupClick decides
		// when to expand.
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			if (parent instanceof SwipeExpandableListView) {
				SwipeExpandableListView swipeListView = ((SwipeExpandableListView) parent);
				if (!swipeListView.isSwiping())
					Dialer.this.onListGroupClick(groupPosition);
			}
			return true;
		}
	};

	ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {

		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
				long id) {

			if (parent instanceof SwipeExpandableListView) {
				SwipeExpandableListView swipeListView = ((SwipeExpandableListView) parent);
				if (!swipeListView.isSwiping())
					Dialer.this.onListChildClick(groupPosition, childPosition);
			}
			return true;
		}
	};

	SwipeExpandableListView.OnItemSwipeListener onItemSwipeListener = new SwipeExpandableListView.OnItemSwipeListener() {

		// Swipe positions are flat list positions, converted to a group index before the action is
		// chosen.
		public void onItemSwipe(int pos, boolean left) {
			long packed = mDialerListView.getExpandableListPosition(pos);
			int group = ExpandableListView.getPackedPositionGroup(packed);
			if (left)
				Dialer.this.onListItemSwipeLeft(group);
			else
				Dialer.this.onListItemSwipeRight(group);
		}
	};

	/**
	 * Remembers the group, then follows onClickAction: expand toggles groups with more than one
	 * number, view opens the stored contact, anything else calls the current number. An adapter
	 * error during the expand check is printed and ends the click.
	 */
	public void onListGroupClick(int groupPosition) {
		selectedItem = groupPosition;
		if (onClickAction == EXPAND_CONTACT) {
			try {
				if (efAd.getGroup(groupPosition).phoneNumbers.size() > 1) {
					if (mDialerListView.isGroupExpanded(groupPosition))
						mDialerListView.collapseGroup(groupPosition);
					else
						mDialerListView.expandGroup(groupPosition);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// contacts with a single number fall through to a call
		if (onClickAction == VIEW_CONTACT) {
			Contact contact = efAd.getGroup(groupPosition);
			showContact(contact.id);
		} else {
			selectedNumber = efAd.getPhone(groupPosition);
			callNumber(selectedNumber);
		}
	}

	public void onListChildClick(int groupPosition, int childPosition) {
		// Calls the tapped number, then collapses its group.
		selectedNumber = efAd.getGroup(groupPosition).phoneNumbers.get(childPosition).number;
		callNumber(selectedNumber);
		mDialerListView.collapseGroup(groupPosition);
	}

	/**
	 * Runs the left-swipe action on a group; an index past the adapter's end is printed and
	 * ignored. SWIPE_TOGGLE_PHONE moves the adapter to the contact's next number, and call history
	 * only opens for contacts with a last call.
	 */
	public void onListItemSwipeLeft(int pos) {
		Contact contact;
		try {
			contact = efAd.getGroup(pos);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return;
		}
		switch (swipeLeftListAction) {
		case SWIPE_SHOW_CONTACT:
			if (contact.id != 0) {
				showContact(contact.id);
			} else {
				addContact(contact.phoneNumbers.get(0).cleanNumber);
			}
			break;
		case SWIPE_CALL_CONTACT:
			callNumber(efAd.getPhone(pos));
			break;
		case SWIPE_TEXT_CONTACT:
			sendMessage(efAd.getPhone(pos));
			break;
		case SWIPE_TOGGLE_PHONE:
			efAd.addCurrentNumber(pos);
			break;
		case SWIPE_CALL_HISTORY:
			if (contact.lastCall != null) {
				showCallHistory(contact);
			}
			break;
		}
	}

	/**
	 * Same actions as onListItemSwipeLeft, chosen by swipeRightListAction.
	 */
	public void onListItemSwipeRight(int pos) {
		Contact contact;
		try {
			contact = efAd.getGroup(pos);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return;
		}
		switch (swipeRightListAction) {
		case SWIPE_SHOW_CONTACT:
			if (contact.id != 0) {
				showContact(contact.id);
			} else {
				addContact(contact.phoneNumbers.get(0).cleanNumber);
			}
			break;
		case SWIPE_CALL_CONTACT:
			callNumber(efAd.getPhone(pos));
			break;
		case SWIPE_TEXT_CONTACT:
			sendMessage(efAd.getPhone(pos));
			break;
		case SWIPE_TOGGLE_PHONE:
			efAd.addCurrentNumber(pos);
			break;
		case SWIPE_CALL_HISTORY:
			if (contact.lastCall != null) {
				showCallHistory(contact);
			}
			break;
		}
	}

	/**
	 * Opens the contact by id under the contacts content URI; a missing handler or other failure
	 * is printed.
	 */
	private void showContact(int id) {
		try {
			Intent showContacts = new Intent();
			showContacts.setAction(Intent.ACTION_VIEW);
			showContacts.setType("vnd.android.cursor.dir/contact");
			showContacts.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Integer
					.toString(id)));
			startActivity(showContacts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the no-argument addContact, a missing contacts app is not caught here.
	 */
	private void addContact(String number) {
		Intent i = new Intent();
		i.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
		i.setData(Uri.fromParts("tel", number, null));
		startActivity(i);
	}

	private void sendMessage(String number) {
		// An smsto: URI opens a new message to the number in the messaging app.
		Uri smsUri = Uri.fromParts("smsto", number, null);
		Intent intentS = new Intent(Intent.ACTION_SENDTO, smsUri);
		startActivity(intentS);
	}

	/**
	 * Dismissing throws IllegalArgumentException when the loading dialog was never shown, which is
	 * only printed; the purchase state is then re-checked.
	 */
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		updateKeyBought();
	}
	
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Only a successful response for this app's own product id triggers the re-check.
		if (itemId.equals(this.item)) {
			if (response == BillingRequest.ResponseCode.RESULT_OK) {
				updateKeyBought();
			}
		}
	}

	public void onBillingChecked(boolean supported) {
		// When billing works, earlier purchases are restored unless the observer already did so.
		if (supported) {
			restoreTransactions();
		}
	}

	/**
	 * Returns true and sets fullVersion and reg for a purchased product or a user and key accepted
	 * by KeyCheck.checkKeyA; otherwise returns false and leaves fullVersion as it was. A key file
	 * is read only when no user is stored, and an accepted pair is saved to preferences.
	 */
	private boolean updateKeyBought() {
		boolean result = true;
		List<Transaction> transactions = BillingController.getTransactions(this);
		for (Transaction t : transactions) {
			if (t.purchaseState == Transaction.PurchaseState.PURCHASED &&
					t.productId.equals(item)) {
				fullVersion = true;
				reg = true;
				return result;
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user = prefs.getString ("user", "");
		String key = prefs.getString ("key", "");
		if (!prefs.contains("user")) {
			// check key file
			FileInputStream fileIS;
			try {
				// The key file holds the user on its first line and the key on its second; a
				// missing line keeps the stored or empty value.
				File f = new File (Environment.getExternalStorageDirectory() + "/com.evletix.dialer.key");
				if(f.exists()) {
					fileIS = new FileInputStream(f);
					BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
					String readString = buf.readLine ();
					if (readString != null) {
						user = readString;
					}
					readString = buf.readLine ();
					if (readString != null) {
						key = readString;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Both user and key must be non-empty before the check runs.
		if (!user.equals("") && !key.equals("")) {	
			if (KeyCheck.checkKeyA(user, key, this)) {
				prefs.edit().putString("user", user).commit();
				prefs.edit().putString("key", key).commit();
				reg = true;
				fullVersion = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	/**
	 * Product id sent with purchase requests and matched against stored transactions.
	 */
	private String item = "reg_key";

	public void setBillingObserver() {		
		// The observer forwards each billing callback to the matching activity method; it is
		// registered before the support check so the answer reaches it, and a local check runs
		// right away.
		mBillingObserver = new AbstractBillingObserver(this) {

			@Override
			public void onBillingChecked(boolean supported) {
				Dialer.this.onBillingChecked(supported);
			}

			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				Dialer.this.onPurchaseStateChanged(itemId, state);
			}

			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				Dialer.this.onRequestPurchaseResponse(itemId, response);
			}
		};
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		updateKeyBought();
	}

	private void restoreTransactions() {
		if (!mBillingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);
		}
	}
	
	/**
	 * Checks in the background whether the previous run crashed; if so the error-log dialog is
	 * shown, otherwise causeFC is scheduled.
	 */
	class CheckForceCloseTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... params) {
			return mLogCollector.hasForceCloseHappened();
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				showDialog(DIALOG_FORCE_CLOSED);
			} else {
				causeFC();
			}
		}
	}

	/**
	 * Checks the app's certificate in the background through mLogCollector and closes the screen
	 * when the check returns false.
	 */
	class CheckSigTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... params) {
			return mLogCollector.checkCert();
		}

		protected void onPostExecute(Boolean result) {
			if (!result) {
				closeApp();
			}
		}
	}
}
