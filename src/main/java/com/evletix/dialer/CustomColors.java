/*
 * Drives a theme editor for the dialer: it shows a mock dialer screen with a keypad, a call button
 * and a list of three sample contacts, and recolors those views as the user picks colors. onCreate
 * chooses colors from a built-in theme name or a saved settings.xml, and applies them. Touching a
 * view opens a menu, and the chosen item sets the mode of the one shared ColorListener before the
 * color picker opens. The picked color goes back through that listener into both a field and the
 * preview. Pressing back snapshots the screen and offers to save the snapshot and every color
 * field under a theme name.
 */
package com.evletix.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evletix.dialer.adapters.DialerAdapter;
import com.evletix.dialer.classes.Call;
import com.evletix.dialer.classes.Contact;
import com.evletix.dialer.classes.PhoneNumber;
import com.evletix.dialer.drawables.NumberButtonDrawable;
import com.evletix.dialer.utils.Settings;
import com.evletix.dialer.utils.SettingsXMLHandler;
import com.evletix.dialer.views.CallButton;
import com.evletix.dialer.views.ContactView;
import com.evletix.dialer.views.KeyButton;
import com.evletix.dialer.views.ColorPickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every touchable preview view uses this activity as its touch listener, so onTouch is the single
 * entry point that turns touches into menus.
 */
public class CustomColors extends Activity implements View.OnTouchListener {
	private RelativeLayout keyboard;
	private KeyButton key1;
	private KeyButton key2;
	private KeyButton key3;
	private KeyButton key4;
	private KeyButton key5;
	private KeyButton key6;
	private KeyButton key7;
	private KeyButton key8;
	private KeyButton key9;
	private KeyButton key0;
	private KeyButton keyHash;
	private KeyButton keyStar;
	private Button hideKeyboard;
	private CallButton numberButton;
	private Button backButton;

	/**
	 * The adapter holds the sample contacts shown in the list preview, and list color changes are
	 * pushed into it directly.
	 */
	private ExpandableListView mDialerListView;
	private DialerAdapter efAd;

	/**
	 * Mode codes for ColorListener, grouped by tens: 1 is the app background, 11 to 18 are list
	 * colors, 21 to 28 are keypad colors and 31 to 33 are call-button colors. NONE (0) means no
	 * color picker is opened.
	 */
	protected static final int NONE = 0;
	protected static final int APP_BACKGROUND_COLOR = 1;
	protected static final int LIST_NAME_COLOR = 11;
	protected static final int LIST_NUMBER_COLOR = 12;
	protected static final int LIST_TIME_COLOR = 13;
	protected static final int LIST_MORE_COLOR = 14;
	protected static final int LIST_BACKGROUND_COLOR = 15;
	protected static final int LIST_MORE_BACK_COLOR = 16;
	protected static final int LIST_HIGHLIGHT_COLOR = 17;
	protected static final int LIST_BACKGROUND_SELECTED_COLOR = 18;
	protected static final int KEYBOARD_BACKGROUND_COLOR = 21;
	protected static final int KEYBOARD_NUMBER_COLOR = 22;
	protected static final int KEYBOARD_LETTERS_COLOR = 23;
	protected static final int KEYBOARD_ALT_LETTERS_COLOR = 24;
	protected static final int KEYBOARD_BORDER_TOP_COLOR = 25;
	protected static final int KEYBOARD_BORDER_BOTTOM_COLOR = 26;
	protected static final int KEYBOARD_SHADOW_COLOR = 27;
	protected static final int KEYBOARD_BACKGROUND_PRESSED_COLOR = 28;
	protected static final int CALL_BACKGROUND_COLOR = 31;
	protected static final int CALL_BACKGROUND_PRESSED_COLOR = 32;
	protected static final int CALL_TEXT_COLOR = 33;

	/**
	 * These color fields hold the state being edited; saveSettings writes every one of them.
	 * Fields that no branch of onCreate sets stay at 0 and are saved as "0".
	 */
	private int appColorBackground = NONE;
	private int listNameColor = NONE;
	private int listNumberColor = NONE;
	private int listTimeColor = NONE;
	private int listMoreColor = NONE;
	private int listBackgroundColor = NONE;
	private int listMoreBackColor = NONE;
	private int listHighlightColor = NONE;
	private int listBackgroundSelectedColor = NONE;
	private int keyNumberTextColor = NONE;
	private int keyLettersTextColor = NONE;
	private int keyLettersAltTextColor = NONE;
	private int keyBorderTopColor = NONE;
	private int keyBorderBottomColor = NONE;
	private int keyBorderLeftColor = NONE;
	private int keyBorderRightColor = NONE;
	private int keyBackgroundColor = NONE;
	private int keyShadowColor = NONE;
	private int keyBackgroundPressedColor = NONE;
	private int callBackgroundColor = NONE;
	private int callBackgroundPressedColor = NONE;
	private int callTextColor = NONE;
	/**
	 * Name of the built-in style the theme is based on, written as the value attribute of
	 * baseAppTheme in settings.xml.
	 */
	private String baseAppTheme = null;
	/**
	 * Theme name stored under the "appTheme" preference when the activity starts, used as a
	 * fallback and to decide whether an overwrite should rewrite that preference.
	 */
	private String prefAppTheme = null;
	/**
	 * Set only when a saved settings.xml was parsed successfully. Whether it is null chooses how
	 * onCreate applies the colors to the views.
	 */
	private Settings settings = null;
	/**
	 * Holds the "customizeTheme" intent extra, when one is given, and pre-fills the name box of
	 * the save dialog.
	 */
	public String themeName = null;
	/**
	 * Style resource handed to the adapter and to the ContactView that is read for default list
	 * colors; onCreate matches it to the base theme.
	 */
	private int efAdTheme = R.style.contact_view_ics;

	/**
	 * The outer layout that takes the app background color and is drawn into the snapshot when
	 * back is pressed.
	 */
	private LinearLayout root;
	/**
	 * Snapshot made in onBackPressed and compressed to ss.png by saveSettings, so a save only runs
	 * after a back press has filled it.
	 */
	private Bitmap bmp;

	/**
	 * The theme is resolved and setTheme is called before setContentView, so the inflated views
	 * pick up that style. Colors are then applied either from the saved file or by reading the
	 * views' own defaults.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The stored preference is read first so it can stand in when no theme is passed in the
		// intent.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String appTheme = "";
		prefAppTheme = prefs.getString("appTheme", "");

		// Activities started without extras throw here when getExtras() returns null; the
		// exception is swallowed, appTheme stays "" and themeName stays null.
		try {
			appTheme = getIntent().getExtras().getString("customizeTheme");
			themeName = appTheme;
		} catch (Exception e) {
		}

		if (appTheme.equals(""))
			appTheme = prefAppTheme;

		// Built-in names set only the colors those themes define by hand. The rest stay 0 until
		// the else branch near the end reads them back from the inflated views.
		if (appTheme.equals("light")) {
			setTheme(R.style.Theme_Light);
			appColorBackground = 0xFFE7E7E7;
			listBackgroundColor = 0xFFFFFFFF;
			listMoreBackColor = 0xFFDDDDDD;
			listBackgroundSelectedColor = 0xFF53BFD6;
			keyBackgroundPressedColor = 0x00000000;
			callBackgroundColor = 0xFF00A500;
			callBackgroundPressedColor = 0xFF00E3E3;
			callTextColor = 0xFFFFFFFF;
			baseAppTheme = "light";
			efAdTheme = R.style.contact_view_lt;
		} else if (appTheme.equals("dark")) {
			setTheme(R.style.Theme_Dark);
			appColorBackground = 0xFF191719;
			listBackgroundColor = 0x00272327;
			listMoreBackColor = 0xFF000000;
			listBackgroundSelectedColor = 0xFF6BAA10;
			keyBackgroundPressedColor = 0x00000000;
			callBackgroundColor = 0xFF00A500;
			callBackgroundPressedColor = 0xFF00E3E3;
			callTextColor = 0xFFFFFFFF;
			baseAppTheme = "dark";
			efAdTheme = R.style.contact_view_dk;
		} else if (appTheme.equals("black")) {
			setTheme(R.style.Theme_Black);
			appColorBackground = 0xFF191919;
			listBackgroundColor = 0xFF191919;
			listMoreBackColor = 0xFF000000;
			listBackgroundSelectedColor = 0xFF632175;
			keyBackgroundPressedColor = 0x00000000;
			callBackgroundColor = 0xFF00A500;
			callBackgroundPressedColor = 0xFF00E3E3;
			callTextColor = 0xFFFFFFFF;
			baseAppTheme = "black";
			efAdTheme = R.style.contact_view_bl;
		} else if (appTheme.equals("ics")) {
			setTheme(R.style.Theme_ICS);
			appColorBackground = 0x00000000;
			keyBackgroundColor = 0x00000000;
			listBackgroundColor = 0x00000000;
			listMoreBackColor = 0x00000000;
			listBackgroundSelectedColor = 0x9939CFFF;
			keyBackgroundPressedColor = 0x9939CFFF;
			callBackgroundColor = 0xFF00A500;
			callBackgroundPressedColor = 0xFF00E3E3;
			callTextColor = 0xFFFFFFFF;
			efAdTheme = R.style.contact_view_ics;
			baseAppTheme = "ics";
		} else if (appTheme.equals("jp")) {
			setTheme(R.style.Theme_JP);
			appColorBackground = 0xFF000000;
			listBackgroundColor = 0x00000000;
			listMoreBackColor = 0x00000000;
			listBackgroundSelectedColor = 0xFF29D61A;
			keyBackgroundPressedColor = 0x00000000;
			callBackgroundColor = 0xFFAB4FB6;
			callBackgroundPressedColor = 0xFF00E3E3;
			callTextColor = 0xFFFFFFFF;
			baseAppTheme = "jp";
			efAdTheme = R.style.contact_view_jp;
		} else {
			// Any other name is treated as a saved theme folder in the app's files directory. For
			// example, "mine" reads files/mine/settings.xml.
			settings = readSettings(appTheme);
			if (settings != null) {
				baseAppTheme = settings.baseAppTheme;
				appColorBackground = settings.appColorBackground;
				listNameColor = settings.listNameColor;
				listNumberColor = settings.listNumberColor;
				listTimeColor = settings.listTimeColor;
				listMoreColor = settings.listMoreColor;
				listBackgroundColor = settings.listBackgroundColor;
				listBackgroundSelectedColor = settings.listBackgroundSelectedColor;
				listMoreBackColor = settings.listMoreBackColor;
				listHighlightColor = settings.listHighlightColor;
				keyNumberTextColor = settings.keyNumberTextColor;
				keyLettersTextColor = settings.keyLettersTextColor;
				keyLettersAltTextColor = settings.keyLettersAltTextColor;
				keyBorderTopColor = settings.keyBorderTopColor;
				keyBorderBottomColor = settings.keyBorderBottomColor;
				keyBorderLeftColor = settings.keyBorderLeftColor;
				keyBorderRightColor = settings.keyBorderRightColor;
				keyBackgroundColor = settings.keyBackgroundColor;
				keyBackgroundPressedColor = settings.keyBackgroundPressedColor;
				keyShadowColor = settings.keyShadowColor;
				callBackgroundColor = settings.callBackgroundColor;
				callBackgroundPressedColor = settings.callBackgroundPressedColor;
				callTextColor = settings.callTextColor;

				// The saved base name picks the style and adapter style. If it matches none of the
				// five names, setTheme is not called and efAdTheme keeps its initial ics value.
				if (baseAppTheme.equals("light")) {
					setTheme(R.style.Theme_Light);
					efAdTheme = R.style.contact_view_lt;
				} else if (baseAppTheme.equals("dark")) {
					setTheme(R.style.Theme_Dark);
					efAdTheme = R.style.contact_view_dk;
				} else if (baseAppTheme.equals("black")) {
					setTheme(R.style.Theme_Black);
					efAdTheme = R.style.contact_view_bl;
				} else if (baseAppTheme.equals("ics")) {
					setTheme(R.style.Theme_ICS);
					baseAppTheme = "ics";
					efAdTheme = R.style.contact_view_ics;
				} else if (baseAppTheme.equals("jp")) {
					setTheme(R.style.Theme_JP);
					efAdTheme = R.style.contact_view_jp;
				}

			} else {
				// An unreadable or missing settings file falls back to the same colors as the
				// built-in "ics" branch.
				setTheme(R.style.Theme_ICS);
				appColorBackground = 0x00000000;
				keyBackgroundColor = 0x00000000;
				listBackgroundColor = 0x00000000;
				listMoreBackColor = 0x00000000;
				listBackgroundSelectedColor = 0x9939CFFF;
				keyBackgroundPressedColor = 0x9939CFFF;
				callBackgroundColor = 0xFF00A500;
				callBackgroundPressedColor = 0xFF00E3E3;
				callTextColor = 0xFFFFFFFF;
				baseAppTheme = "ics";
				efAdTheme = R.style.contact_view_ics;
			}
		}

		// Views are inflated only now, after setTheme has run in every branch above.
		setContentView(R.layout.custom_colors);

		mDialerListView = (ExpandableListView) findViewById(R.id.dialerList);
		keyboard = (RelativeLayout) findViewById(R.id.keyboard);
		hideKeyboard = (Button) findViewById(R.id.hideButton);
		backButton = (Button) findViewById(R.id.backButton);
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

		// The view with id RelativeLayout01 is cast to LinearLayout; it is the view that is
		// recolored and drawn into the snapshot.
		root = (LinearLayout) findViewById(R.id.RelativeLayout01);

		// The buttons, the keys and the list all share one listener, and onTouch tells them apart
		// by view id.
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

		// The adapter is fed the three sample contacts. The filter string "34778" appears inside
		// the nameAsNumber of the first and second contacts but not the third.
		efAd = new DialerAdapter(this);
		efAd.setSorting(4);
		efAd.setContactList(createList());
		efAd.touch = false;
		efAd.addFilter("34778");
		efAd.customizingTheme = false;
		efAd.appTheme = efAdTheme;
		mDialerListView.setAdapter(efAd);
		// Touches on the list itself open the list color menu; expanding group 0 shows the first
		// entry's extra rows in the preview.
		mDialerListView.setOnTouchListener(this);
		mDialerListView.setGroupIndicator(null);
		mDialerListView.expandGroup(0);

		// The ContactView is built only to read the default list colors of the chosen style in the
		// no-settings branch.
		ContactView cv = new ContactView(this, efAdTheme);

		// key5 is passed true through setPressed2, and its pressed background and borders are
		// applied after both branches below, which is why the settings branch skips key5 for those
		// two calls.
		key5.setPressed2(true);

		// A saved theme pushes every stored color into the views. Without one, the views keep
		// their styled colors and the fields are filled from them instead, so a later save records
		// what is on screen.
		if (settings != null) {
			// An ics-based theme whose saved background is 0 keeps the style's background. For
			// example, base "ics" with appColorBackground 0 skips this call, while base "dark"
			// with 0 still sets it.
			if (!baseAppTheme.equals("ics") || settings.appColorBackground != 0x0)
				root.setBackgroundColor(appColorBackground);
			key0.setNumberColor(keyNumberTextColor);
			key1.setNumberColor(keyNumberTextColor);
			key2.setNumberColor(keyNumberTextColor);
			key3.setNumberColor(keyNumberTextColor);
			key4.setNumberColor(keyNumberTextColor);
			key5.setNumberColor(keyNumberTextColor);
			key6.setNumberColor(keyNumberTextColor);
			key7.setNumberColor(keyNumberTextColor);
			key8.setNumberColor(keyNumberTextColor);
			key9.setNumberColor(keyNumberTextColor);
			keyStar.setNumberColor(keyNumberTextColor);
			keyHash.setNumberColor(keyNumberTextColor);
			key0.setLettersColor(keyLettersTextColor);
			key1.setLettersColor(keyLettersTextColor);
			key2.setLettersColor(keyLettersTextColor);
			key3.setLettersColor(keyLettersTextColor);
			key4.setLettersColor(keyLettersTextColor);
			key5.setLettersColor(keyLettersTextColor);
			key6.setLettersColor(keyLettersTextColor);
			key7.setLettersColor(keyLettersTextColor);
			key8.setLettersColor(keyLettersTextColor);
			key9.setLettersColor(keyLettersTextColor);
			keyStar.setLettersColor(keyLettersTextColor);
			keyHash.setLettersColor(keyLettersTextColor);
			key0.setAltLettersColor(keyLettersAltTextColor);
			key1.setAltLettersColor(keyLettersAltTextColor);
			key2.setAltLettersColor(keyLettersAltTextColor);
			key3.setAltLettersColor(keyLettersAltTextColor);
			key4.setAltLettersColor(keyLettersAltTextColor);
			key5.setAltLettersColor(keyLettersAltTextColor);
			key6.setAltLettersColor(keyLettersAltTextColor);
			key7.setAltLettersColor(keyLettersAltTextColor);
			key8.setAltLettersColor(keyLettersAltTextColor);
			key9.setAltLettersColor(keyLettersAltTextColor);
			keyStar.setAltLettersColor(keyLettersAltTextColor);
			keyHash.setAltLettersColor(keyLettersAltTextColor);
			key0.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key1.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key2.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key3.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key4.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key6.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key7.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key8.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key9.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			keyStar.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			keyHash.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
					keyBorderLeftColor, keyBorderRightColor);
			key0.setNumberShadowColor(keyShadowColor);
			key1.setNumberShadowColor(keyShadowColor);
			key2.setNumberShadowColor(keyShadowColor);
			key3.setNumberShadowColor(keyShadowColor);
			key4.setNumberShadowColor(keyShadowColor);
			key5.setNumberShadowColor(keyShadowColor);
			key6.setNumberShadowColor(keyShadowColor);
			key7.setNumberShadowColor(keyShadowColor);
			key8.setNumberShadowColor(keyShadowColor);
			key9.setNumberShadowColor(keyShadowColor);
			keyStar.setNumberShadowColor(keyShadowColor);
			keyHash.setNumberShadowColor(keyShadowColor);
			key0.setBackgroundPressedColor(keyBackgroundPressedColor);
			key1.setBackgroundPressedColor(keyBackgroundPressedColor);
			key2.setBackgroundPressedColor(keyBackgroundPressedColor);
			key3.setBackgroundPressedColor(keyBackgroundPressedColor);
			key4.setBackgroundPressedColor(keyBackgroundPressedColor);
			key6.setBackgroundPressedColor(keyBackgroundPressedColor);
			key7.setBackgroundPressedColor(keyBackgroundPressedColor);
			key8.setBackgroundPressedColor(keyBackgroundPressedColor);
			key9.setBackgroundPressedColor(keyBackgroundPressedColor);
			keyStar.setBackgroundPressedColor(keyBackgroundPressedColor);
			keyHash.setBackgroundPressedColor(keyBackgroundPressedColor);
			// List colors go to the adapter; notifyDataSetChanged makes the visible rows draw
			// again with them.
			efAd.setBackgroundColor(listBackgroundColor,
					listBackgroundSelectedColor);
			efAd.setNameColor(listNameColor);
			efAd.setNumberColor(listNumberColor);
			efAd.setTimeColor(listTimeColor);
			efAd.setMoreColor(listMoreColor);
			efAd.setMoreBackColor(listMoreBackColor);
			efAd.setHighlightColor(listHighlightColor);

			efAd.notifyDataSetChanged();

			numberButton.setTextColor(callTextColor);

			// The call button gets a two-state background: the pressed color while pressed and the
			// normal color otherwise, each drawable built with the same color twice.
			StateListDrawable sld = new StateListDrawable();
			Drawable pressed = new NumberButtonDrawable(
					callBackgroundPressedColor, callBackgroundPressedColor);
			Drawable normal = new NumberButtonDrawable(callBackgroundColor,
					callBackgroundColor);
			sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
			sld.addState(new int[] { -android.R.attr.state_pressed }, normal);
			numberButton.setBackgroundDrawable(sld);
		} else {
			// Default list colors come from the styled ContactView. The "more" text copies the
			// name color and the highlight starts as 0xFFFF0000.
			listNameColor = cv.getNameColor();
			listNumberColor = cv.getNumberColor();
			listTimeColor = cv.getDateColor();
			listMoreColor = listNameColor;
			listHighlightColor = 0xFFFF0000;
			// Keypad defaults are read from key1 alone, which assumes all keys share one style.
			keyNumberTextColor = key1.getNumberColor();
			keyLettersTextColor = key1.getLettersColor();
			keyLettersAltTextColor = key1.getAltLettersColor();
			keyBorderTopColor = key1.getBorderColorTop();
			keyBorderBottomColor = key1.getBorderColorBottom();
			keyBorderLeftColor = key1.getBorderColorLeft();
			keyBorderRightColor = key1.getBorderColorRight();
			keyShadowColor = key1.getNumberShadowColor();

			// The built-in black theme gets its own call-button color pair; the other cases share
			// another pair. These drawables do not use the callBackground fields set above.
			if (appTheme.equals("black")) {
				StateListDrawable sld = new StateListDrawable();
				Drawable pressed = new NumberButtonDrawable(0xFF00E3E3,
						0xFF008D8D);
				Drawable normal = new NumberButtonDrawable(0xFFAB4FB6,
						0xFF4B125F);
				sld.addState(new int[] { android.R.attr.state_pressed },
						pressed);
				sld.addState(new int[] { -android.R.attr.state_pressed }, normal);
				numberButton.setBackgroundDrawable(sld);
			} else {
				StateListDrawable sld = new StateListDrawable();
				Drawable pressed = new NumberButtonDrawable(0xFF00E3E3,
						0xFF008D8D);
				Drawable normal = new NumberButtonDrawable(0xFF00DC00,
						0xFF006900);
				sld.addState(new int[] { android.R.attr.state_pressed },
						pressed);
				sld.addState(new int[] { -android.R.attr.state_pressed }, normal);
				numberButton.setBackgroundDrawable(sld);
			}
		}

		// Applies to key5 in both branches. In the no-settings branch these values are the ones
		// just read from key1.
		key5.setBackgroundPressedColor(keyBackgroundPressedColor);
		key5.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
				keyBorderLeftColor, keyBorderRightColor);
	}

	/**
	 * Builds three sample contacts whose last calls are 2 hours, 4 days and 1 day before now, so
	 * the list shows several day labels. The date fields hold 3, 1 and 2 rather than timestamps;
	 * the displayed text comes from dayHuman and timeHuman.
	 */
	public List<Contact> createList() {
		Calendar cal = Calendar.getInstance();
		// Two hours back can land on the previous day; for example, at 01:00 the call shows as
		// yesterday.
		cal.add(Calendar.HOUR_OF_DAY, -2);
		Contact contact_first = new Contact();
		contact_first.favorite = 1;
		contact_first.name = "First Contact";
		contact_first.nameAsNumber = "34778 2668228";
		contact_first.photo = null;

		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.type = 1;
		phoneNumber.number = "123 456 789";
		phoneNumber.cleanNumber = "123456789";
		phoneNumber.isPrimary = 1;
		PhoneNumber phoneNumber2 = new PhoneNumber();
		phoneNumber2.type = 2;
		phoneNumber2.number = "456 456 789";
		phoneNumber2.cleanNumber = "456456789";
		phoneNumber2.isPrimary = 0;

		contact_first.phoneNumbers.add(phoneNumber);
		Call call_first = new Call();
		call_first.type = 1;
		call_first.date = 3L;
		call_first.number = phoneNumber;
		call_first.dayHuman = dateToStringDay(cal.getTimeInMillis());
		call_first.timeHuman = dateToStringTime(cal.getTimeInMillis());
		call_first.durationHuman = "0s";
		contact_first.lastCall = call_first;

		Calendar calSecond = Calendar.getInstance();
		calSecond.add(Calendar.DAY_OF_MONTH, -4);
		Contact contact_second = new Contact();
		contact_second.favorite = 0;
		contact_second.name = "Aaaaaa First";
		contact_second.nameAsNumber = "222222 34778";
		contact_second.photo = null;

		PhoneNumber phoneNumber_s = new PhoneNumber();
		phoneNumber_s.type = 2;
		phoneNumber_s.number = "123 456 789";
		phoneNumber_s.cleanNumber = "123456789";
		phoneNumber_s.isPrimary = 1;

		contact_second.phoneNumbers.add(phoneNumber_s);

		Call call_second = new Call();
		call_second.type = 2;
		call_second.date = 1L;
		call_second.number = phoneNumber_s;
		call_second.dayHuman = dateToStringDay(calSecond.getTimeInMillis());
		call_second.timeHuman = dateToStringTime(calSecond.getTimeInMillis());
		call_second.durationHuman = "1s";
		call_second.duration = 1L;
		contact_second.lastCall = call_second;

		Calendar calThird = Calendar.getInstance();
		calThird.add(Calendar.DAY_OF_MONTH, -1);
		Contact contact_third = new Contact();
		contact_third.favorite = 0;
		contact_third.name = "Third Contact";
		contact_third.nameAsNumber = "84473 2668228";
		contact_third.photo = null;

		PhoneNumber phoneNumber_t = new PhoneNumber();
		phoneNumber_t.type = 3;
		phoneNumber_t.number = "347 786 789";
		phoneNumber_t.cleanNumber = "347786789";
		phoneNumber_t.isPrimary = 1;

		contact_third.phoneNumbers.add(phoneNumber_t);

		Call call_third = new Call();
		call_third.type = 3;
		call_third.date = 2L;
		call_third.number = phoneNumber_t;
		call_third.dayHuman = dateToStringDay(calThird.getTimeInMillis());
		call_third.timeHuman = dateToStringTime(calThird.getTimeInMillis());
		call_third.durationHuman = "0s";
		contact_third.lastCall = call_third;

		List<Contact> cList = new ArrayList<Contact>();
		cList.add(contact_first);
		cList.add(contact_second);
		cList.add(contact_third);

		return cList;
	}

	/**
	 * Turns a millisecond time into a day label by comparing its day of the year with today's.
	 * Same year: 0 days back gives today, 1 gives yesterday, 2 to 6 fill the days_ago format with
	 * the count and 7 gives week_ago. Anything older, or from another year, is shown as a short
	 * month name and day. For example, today yearDay 100 and call yearDay 97 gives days_ago with
	 * 3.
	 */
	public String dateToStringDay(long date) {
		java.text.DateFormat formatTime = DateFormat
				.getTimeFormat(CustomColors.this);
		String days_ago = getString(R.string.days_ago);
		String today = getString(R.string.today);
		String yesterday = getString(R.string.yesterday);
		String week_ago = getString(R.string.week_ago);

		String callDateTime;

		// One Time object is reused: it is set to now to record today's year and day, then set to
		// the call time.
		Time tempTime = new Time();
		tempTime.set(System.currentTimeMillis());
		int currentDay = tempTime.yearDay;
		int currentYear = tempTime.year;

		Date data = new Date();
		data.setTime(date);

		tempTime.set(date);
		int callDay = tempTime.yearDay;
		int callYear = tempTime.year;

		// The year check comes first, so a call on the last day of last year is shown as a month
		// and day rather than yesterday.
		if (currentYear != callYear) {
			callDateTime = DateUtils.getMonthString(tempTime.month,
					DateUtils.LENGTH_SHORT) + " " + tempTime.monthDay;
		} else if (currentDay == callDay)
			callDateTime = today;
		else if (currentDay == callDay + 1)
			callDateTime = yesterday;
		else if (currentDay == callDay + 2)
			callDateTime = String.format(days_ago, 2);
		else if (currentDay == callDay + 3)
			callDateTime = String.format(days_ago, 3);
		else if (currentDay == callDay + 4)
			callDateTime = String.format(days_ago, 4);
		else if (currentDay == callDay + 5)
			callDateTime = String.format(days_ago, 5);
		else if (currentDay == callDay + 6)
			callDateTime = String.format(days_ago, 6);
		else if (currentDay == callDay + 7)
			callDateTime = week_ago;
		else
			callDateTime = DateUtils.getMonthString(tempTime.month,
					DateUtils.LENGTH_SHORT) + " " + tempTime.monthDay;

		return callDateTime;
	}

	/**
	 * Formats only the time of day, with the device's 12 or 24 hour time format from the context.
	 */
	public String dateToStringTime(long date) {
		java.text.DateFormat formatTime = DateFormat
				.getTimeFormat(CustomColors.this);

		Date data = new Date();
		data.setTime(date);

		return formatTime.format(data);
	}

	/**
	 * Opens one of three color menus when the finger lifts: id dialerList gives menu 0, id number
	 * gives menu 2, and every other view wired here (keys, hide and back buttons) gives menu 1. It
	 * always returns true, so these views never run their own touch handling.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			int id = v.getId();
			switch (id) {
			case R.id.dialerList:
				showDialog(0);
				break;
			case R.id.number:
				showDialog(2);
				break;
			default:
				showDialog(1);
				break;
			}
		}

		return true;
	}

	/**
	 * Maps the keypad menu rows to mode codes and current colors. The row order must match the
	 * string order in onCreateDialog case 1, and row 3 edits the app background rather than a key
	 * color.
	 */
	DialogInterface.OnClickListener keyboardDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			// The current color is handed to the picker as its starting color.
			int color = 0;
			switch (item) {
			case 0:
				colorListener.mode = KEYBOARD_NUMBER_COLOR;
				color = keyNumberTextColor;
				break;
			case 1:
				colorListener.mode = KEYBOARD_LETTERS_COLOR;
				color = keyLettersTextColor;
				break;
			case 2:
				colorListener.mode = KEYBOARD_ALT_LETTERS_COLOR;
				color = keyLettersAltTextColor;
				break;
			case 3:
				colorListener.mode = APP_BACKGROUND_COLOR;
				color = appColorBackground;
				break;
			case 4:
				colorListener.mode = KEYBOARD_BACKGROUND_PRESSED_COLOR;
				color = keyBackgroundPressedColor;
				break;
			case 5:
				colorListener.mode = KEYBOARD_BORDER_TOP_COLOR;
				color = keyBorderTopColor;
				break;
			case 6:
				colorListener.mode = KEYBOARD_BORDER_BOTTOM_COLOR;
				color = keyBorderBottomColor;
				break;
			case 7:
				colorListener.mode = KEYBOARD_SHADOW_COLOR;
				color = keyShadowColor;
				break;
			default:
				colorListener.mode = NONE;
			}
			// ColorListener is one shared object, so its mode is set before the picker opens and
			// stays in force until another menu row changes it.
			if (colorListener.mode != NONE) {
				ColorPickerDialog d = new ColorPickerDialog(
						CustomColors.this, colorListener, color);
				// A negative y shifts the picker up from its default position. Clearing the dim
				// flag keeps the preview behind it at full brightness while colors are tried.
				WindowManager.LayoutParams WMLP = d.getWindow()
						.getAttributes();
				WMLP.y = -500;
				d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				d.getWindow().setAttributes(WMLP);
				d.show();
			}
		}
	};

	/**
	 * Maps the call-button menu rows 0 to 2 to its two background colors and its text color, in
	 * the order of onCreateDialog case 2.
	 */
	DialogInterface.OnClickListener callButtonDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			int color = 0;
			switch (item) {
			case 0:
				colorListener.mode = CALL_BACKGROUND_COLOR;
				color = callBackgroundColor;
				break;
			case 1:
				colorListener.mode = CALL_BACKGROUND_PRESSED_COLOR;
				color = callBackgroundPressedColor;
				break;
			case 2:
				colorListener.mode = CALL_TEXT_COLOR;
				color = callTextColor;
				break;

			default:
				colorListener.mode = NONE;
			}
			if (colorListener.mode != NONE) {
				ColorPickerDialog d = new ColorPickerDialog(
						CustomColors.this, colorListener, color);
				WindowManager.LayoutParams WMLP = d.getWindow()
						.getAttributes();
				// Here the picker is shifted down by 500 from its default position.
				WMLP.y = 500;
				d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				d.getWindow().setAttributes(WMLP);
				d.show();
			}
		}
	};

	/**
	 * Maps the list menu rows 0 to 7 to list color modes. The order must match the strings built
	 * in onCreateDialog case 0; row 4 is the selected background, which comes before the "more"
	 * colors here.
	 */
	DialogInterface.OnClickListener listDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			int color = 0;
			switch (item) {
			case 0:
				colorListener.mode = LIST_NAME_COLOR;
				color = listNameColor;
				break;
			case 1:
				colorListener.mode = LIST_NUMBER_COLOR;
				color = listNumberColor;
				break;
			case 2:
				colorListener.mode = LIST_TIME_COLOR;
				color = listTimeColor;
				break;
			case 3:
				colorListener.mode = LIST_BACKGROUND_COLOR;
				color = listBackgroundColor;
				break;
			case 4:
				colorListener.mode = LIST_BACKGROUND_SELECTED_COLOR;
				color = listBackgroundSelectedColor;
				break;
			case 5:
				colorListener.mode = LIST_MORE_COLOR;
				color = listMoreColor;
				break;
			case 6:
				colorListener.mode = LIST_MORE_BACK_COLOR;
				color = listMoreBackColor;
				break;
			case 7:
				colorListener.mode = LIST_HIGHLIGHT_COLOR;
				color = listHighlightColor;
				break;

			default:
				colorListener.mode = NONE;
			}
			if (colorListener.mode != NONE) {
				ColorPickerDialog d = new ColorPickerDialog(
						CustomColors.this, colorListener, color);
				WindowManager.LayoutParams WMLP = d.getWindow()
						.getAttributes();
				// The list picker also opens shifted down by 500 with no dimming.
				WMLP.y = 500;
				d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				d.getWindow().setAttributes(WMLP);
				d.show();
			}
		}
	};

	/**
	 * Builds the managed dialogs for showDialog: 0, 1 and 2 are the color menus and 3 is the save
	 * dialog. Activity caches each one after the first build, so case 3 sets its name text only
	 * when first created. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog d;
		switch (id) {
		case 0:
			CharSequence[] itemsList = { getString(R.string.custom_colors_list_name),
					getString(R.string.custom_colors_list_number),
					getString(R.string.custom_colors_list_date),
					getString(R.string.custom_colors_list_background),
					getString(R.string.custom_colors_list_background_sel),
					getString(R.string.custom_colors_list_more_number),
					getString(R.string.custom_colors_list_more_number_bkg),
					getString(R.string.custom_colors_list_highlight) };
			ArrayAdapter<CharSequence> itemsAdapterL = new ArrayAdapter<CharSequence>(
					this, R.layout.simple_list_item, itemsList);
			d = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.custom_colors_list_title))
					.setAdapter(itemsAdapterL, listDialogListener).create();
			break;
		// Row labels for the keypad menu, in the same order as the cases in
		// keyboardDialogListener.
		case 1:
			CharSequence[] itemsKeyboard = {
					getString(R.string.custom_colors_keyboard_number), getString(R.string.custom_colors_keyboard_letters),
					getString(R.string.custom_colors_keyboard_alt_letters),
					getString(R.string.custom_colors_keyboard_app_background),
					getString(R.string.custom_colors_keyboard_background_pressed),
					getString(R.string.custom_colors_keyboard_top_border),
					getString(R.string.custom_colors_keyboard_bottom_border),
					getString(R.string.custom_colors_keyboard_shadow) };
			ArrayAdapter<CharSequence> itemsAdapterK = new ArrayAdapter<CharSequence>(
					this, R.layout.simple_list_item, itemsKeyboard);
			d = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.custom_colors_keyboard_title))
					.setAdapter(itemsAdapterK, keyboardDialogListener).create();
			break;
		case 2:
			CharSequence[] itemsCallButton = {
					getString(R.string.custom_colors_number_background),
					getString(R.string.custom_colors_number_background_pressed),
					getString(R.string.custom_colors_number_text) };
			ArrayAdapter<CharSequence> itemsAdapterB = new ArrayAdapter<CharSequence>(
					this, R.layout.simple_list_item, itemsCallButton);
			d = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.custom_colors_number_title))
					.setAdapter(itemsAdapterB, callButtonDialogListener)
					.create();
			break;
		// The save dialog asks for a theme name and offers save, leave without saving, and cancel.
		case 3:
			final EditText edit = new EditText(this);
			edit.setHint(getString(R.string.custom_colors_save_edit));
			// An edit started with a customizeTheme extra offers that same name, so saving writes
			// over the theme being edited.
			if (themeName != null)
				edit.setText(themeName);
			final AlertDialog al = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.custom_colors_save_title))
					.setView(edit)
					.setPositiveButton(
							getString(R.string.custom_colors_save_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The five built-in names are rejected with an error box, so a
									// saved theme cannot share a name with a built-in one; the
									// folder lookup in onCreate is only reached for other names.
									final String name = edit.getText().toString();
									if (name.equals("light")
											|| name.equals("dark")
											|| name.equals("jp")
											|| name.equals("black")
											|| name.equals("ics")) {
										new AlertDialog.Builder(
												CustomColors.this)
												.setTitle(
														getString(R.string.custom_colors_save_error_title))
												.setMessage(
														getString(R.string.custom_colors_save_error_message))
												.setPositiveButton(
														getString(R.string.custom_colors_save_error_ok),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).create().show();
									} else {
										// A theme is one folder named after it, holding ss.png and
										// settings.xml. Only when both already exist is the user
										// asked to confirm overwriting.
										File file = new File(getFilesDir()
												+ "/" + name + "/"
												+ "ss.png");
										File fSet = new File(getFilesDir()
												+ "/" + name + "/"
												+ "settings.xml");

										if (file.exists() && fSet.exists()) {
											new AlertDialog.Builder(
													CustomColors.this)
													.setTitle(
															getString(R.string.custom_colors_save_overwrite_title))
													.setMessage(
															getString(R.string.custom_colors_save_overwrite_message))
													.setPositiveButton(
															getString(R.string.custom_colors_save_overwrite_yes),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {

																	// When the overwritten theme is the one stored in
																	// the "appTheme" preference, the name is written
																	// back to that key and committed before saving.
																	if (prefAppTheme.equals(name)) {
																		SharedPreferences customSharedPreference = PreferenceManager
																				.getDefaultSharedPreferences(getApplicationContext());
																		SharedPreferences.Editor editor = customSharedPreference
																				.edit();
																		editor.putString(
																				"appTheme",
																				name);
																		editor.commit();
																	}

																	// A failed save keeps the screen, so the theme is not lost.
																	if (saveSettings(name))
																		finish();
																}
															})
													.setNegativeButton(
															getString(R.string.custom_colors_save_overwrite_no),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	dialog.cancel();
																}
															}).create()
													.show();
										} else {
											// With no complete existing theme under this name, the
											// save runs straight away, creating the folder if
											// needed.
											if (saveSettings(name))
												finish();
										}
									}
								}
							})
					.setNeutralButton(
							getString(R.string.custom_colors_save_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Leaves without writing anything; the colors edited here are
									// dropped.
									finish();
								}
							})
					.setNegativeButton(
							getString(R.string.custom_colors_save_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			// Save is enabled only while the name box has text, checked after each edit and on
			// each focus change.
			edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable ed) {
					Button b = al.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setEnabled(ed.length() > 0);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

			});

			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					Button b = al.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setEnabled(edit.getText().length() > 0);
				}
			});

			d = al;
			break;
		default:
			d = null;
		}

		return d;
	}

	/**
	 * Back does not close the screen. It draws the current layout into bmp for the saved preview
	 * and opens the save dialog, whose buttons are the only paths here that call finish.
	 */
	@Override
	public void onBackPressed() {
		// The bitmap takes the root's laid-out size, so the snapshot matches what is on screen.
		bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Black is painted first, so transparent parts of the layout come out black in the PNG.
		canvas.drawColor(0xFF000000);
		root.draw(canvas);
		// Id 3 is the save dialog built in onCreateDialog.
		showDialog(3);
	}

	/**
	 * Writes bmp as ss.png and every color field as settings.xml under files/<settingsName>/. It
	 * returns true only if every step completed; any exception is printed and gives false, which
	 * the save dialog uses to keep the screen open.
	 */
	public boolean saveSettings(String settingsName) {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// mkdir creates only the last folder level and returns false when the folder already
			// exists, which is fine here.
			File dir = new File(getFilesDir() + "/" + settingsName);
			dir.mkdir();
			File file = new File(getFilesDir() + "/" + settingsName + "/"
					+ "ss.png");
			File fSet = new File(getFilesDir() + "/" + settingsName + "/"
					+ "settings.xml");
			// Deleting and recreating both files ensures a save never keeps bytes from an older,
			// longer file.
			file.delete();
			file.createNewFile();
			fSet.delete();
			fSet.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			FileOutputStream fileos = new FileOutputStream(fSet);
			// The PNG format is lossless, so the quality value 90 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();

			// Each setting becomes one element named after its field, with the value in an
			// attribute; for example, <callTextColor color="ffffffff"/>.
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, true);
			// Turns on line breaks and indentation so the file is readable; this does not change
			// what a parser gets.
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startTag(null, "settings");
			serializer.startTag(null, "baseAppTheme");
			// This attribute is named "value", while every color below uses "color", so a reader
			// of settings.xml must handle both names.
			serializer.attribute(null, "value", baseAppTheme);
			serializer.endTag(null, "baseAppTheme");
			serializer.startTag(null, "appColorBackground");
			// Colors are written as unsigned hex without a prefix or padding; for example,
			// 0xFF00A500 is "ff00a500" and 0 is "0".
			serializer.attribute(null, "color",
					Integer.toHexString(appColorBackground));
			serializer.endTag(null, "appColorBackground");
			serializer.startTag(null, "listNameColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listNameColor));
			serializer.endTag(null, "listNameColor");
			serializer.startTag(null, "listNumberColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listNumberColor));
			serializer.endTag(null, "listNumberColor");
			serializer.startTag(null, "listTimeColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listTimeColor));
			serializer.endTag(null, "listTimeColor");
			serializer.startTag(null, "listMoreColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listMoreColor));
			serializer.endTag(null, "listMoreColor");
			serializer.startTag(null, "listBackgroundColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listBackgroundColor));
			serializer.endTag(null, "listBackgroundColor");
			serializer.startTag(null, "listMoreBackColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listMoreBackColor));
			serializer.endTag(null, "listMoreBackColor");
			serializer.startTag(null, "listHighlightColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listHighlightColor));
			serializer.endTag(null, "listHighlightColor");
			serializer.startTag(null, "keyNumberTextColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyNumberTextColor));
			serializer.endTag(null, "keyNumberTextColor");
			serializer.startTag(null, "keyLettersTextColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyLettersTextColor));
			serializer.endTag(null, "keyLettersTextColor");
			serializer.startTag(null, "keyLettersAltTextColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyLettersAltTextColor));
			serializer.endTag(null, "keyLettersAltTextColor");
			serializer.startTag(null, "keyBorderTopColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyBorderTopColor));
			serializer.endTag(null, "keyBorderTopColor");
			serializer.startTag(null, "keyBorderBottomColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyBorderBottomColor));
			serializer.endTag(null, "keyBorderBottomColor");
			serializer.startTag(null, "keyBorderLeftColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyBorderLeftColor));
			serializer.endTag(null, "keyBorderLeftColor");
			serializer.startTag(null, "keyBorderRightColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyBorderRightColor));
			serializer.endTag(null, "keyBorderRightColor");
			serializer.startTag(null, "keyBackgroundColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyBackgroundColor));
			serializer.endTag(null, "keyBackgroundColor");
			serializer.startTag(null, "keyShadowColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyShadowColor));
			serializer.endTag(null, "keyShadowColor");
			serializer.startTag(null, "keyBackgroundPressedColor");
			serializer.attribute(null, "color",
					Integer.toHexString(keyBackgroundPressedColor));
			serializer.endTag(null, "keyBackgroundPressedColor");
			serializer.startTag(null, "listBackgroundSelectedColor");
			serializer.attribute(null, "color",
					Integer.toHexString(listBackgroundSelectedColor));
			serializer.endTag(null, "listBackgroundSelectedColor");
			serializer.startTag(null, "callBackgroundColor");
			serializer.attribute(null, "color",
					Integer.toHexString(callBackgroundColor));
			serializer.endTag(null, "callBackgroundColor");
			serializer.startTag(null, "callBackgroundPressedColor");
			serializer.attribute(null, "color",
					Integer.toHexString(callBackgroundPressedColor));
			serializer.endTag(null, "callBackgroundPressedColor");
			serializer.startTag(null, "callTextColor");
			serializer.attribute(null, "color",
					Integer.toHexString(callTextColor));
			serializer.endTag(null, "callTextColor");
			serializer.endTag(null, "settings");
			serializer.endDocument();
			serializer.flush();
			fileos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Parses files/<settingsName>/settings.xml with a SAX reader and SettingsXMLHandler and
	 * returns what the handler collected. A missing file or a parse error returns null, which
	 * onCreate handles by falling back to the ics colors.
	 */
	private Settings readSettings(String settingsName) {
		Settings settings;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			File file = new File(getFilesDir() + "/" + settingsName + "/"
					+ "settings.xml");
			SettingsXMLHandler settingsXMLHandler = new SettingsXMLHandler();
			xr.setContentHandler(settingsXMLHandler);
			// try-with-resources closes the input stream whether parsing succeeds or throws.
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
	 * The single listener shared by every color picker this activity opens; its mode tells it
	 * which color the next pick sets.
	 */
	ColorListener colorListener = new ColorListener();

	/**
	 * Receives each color chosen in the picker and, based on mode, stores it in the matching field
	 * and applies it to the preview at once. A pick while mode is NONE or an unlisted code changes
	 * nothing.
	 */
	class ColorListener implements ColorPickerDialog.OnColorChangedListener {
		public int mode = NONE;

		/**
		 * The field is updated together with the views, so a later save writes exactly what the
		 * preview shows.
		 */
		public void colorChanged(int color) {

			switch (mode) {
			// The app background goes straight onto the root view, with no ics check like the one
			// in onCreate.
			case APP_BACKGROUND_COLOR:
				root.setBackgroundColor(color);
				appColorBackground = color;
				break;
			case KEYBOARD_NUMBER_COLOR:
				keyNumberTextColor = color;
				key0.setNumberColor(color);
				key1.setNumberColor(color);
				key2.setNumberColor(color);
				key3.setNumberColor(color);
				key4.setNumberColor(color);
				key5.setNumberColor(color);
				key6.setNumberColor(color);
				key7.setNumberColor(color);
				key8.setNumberColor(color);
				key9.setNumberColor(color);
				keyStar.setNumberColor(color);
				keyHash.setNumberColor(color);
				break;
			case KEYBOARD_LETTERS_COLOR:
				keyLettersTextColor = color;
				key0.setLettersColor(color);
				key1.setLettersColor(color);
				key2.setLettersColor(color);
				key3.setLettersColor(color);
				key4.setLettersColor(color);
				key5.setLettersColor(color);
				key6.setLettersColor(color);
				key7.setLettersColor(color);
				key8.setLettersColor(color);
				key9.setLettersColor(color);
				keyStar.setLettersColor(color);
				keyHash.setLettersColor(color);
				break;
			case KEYBOARD_ALT_LETTERS_COLOR:
				keyLettersAltTextColor = color;
				key0.setAltLettersColor(color);
				key1.setAltLettersColor(color);
				key2.setAltLettersColor(color);
				key3.setAltLettersColor(color);
				key4.setAltLettersColor(color);
				key5.setAltLettersColor(color);
				key6.setAltLettersColor(color);
				key7.setAltLettersColor(color);
				key8.setAltLettersColor(color);
				key9.setAltLettersColor(color);
				keyStar.setAltLettersColor(color);
				keyHash.setAltLettersColor(color);
				break;
			// The top-border choice also sets the left border, and the bottom-border choice also
			// sets the right one. For example, picking 0xFF112233 here sets top and left to that
			// color while bottom and right keep their values.
			case KEYBOARD_BORDER_TOP_COLOR:
				keyBorderTopColor = color;
				keyBorderLeftColor = color;
				key0.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key1.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key2.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key3.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key4.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key5.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key6.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key7.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key8.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key9.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				keyStar.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				keyHash.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				break;
			// Bottom and right always change together, matching the pairing used for top and left
			// above.
			case KEYBOARD_BORDER_BOTTOM_COLOR:
				keyBorderBottomColor = color;
				keyBorderRightColor = color;
				key0.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key1.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key2.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key3.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key4.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key5.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key6.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key7.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key8.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				key9.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				keyStar.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				keyHash.setBorderColor(keyBorderTopColor, keyBorderBottomColor,
						keyBorderLeftColor, keyBorderRightColor);
				break;
			case KEYBOARD_SHADOW_COLOR:
				keyShadowColor = color;
				key0.setNumberShadowColor(color);
				key1.setNumberShadowColor(color);
				key2.setNumberShadowColor(color);
				key3.setNumberShadowColor(color);
				key4.setNumberShadowColor(color);
				key5.setNumberShadowColor(color);
				key6.setNumberShadowColor(color);
				key7.setNumberShadowColor(color);
				key8.setNumberShadowColor(color);
				key9.setNumberShadowColor(color);
				keyStar.setNumberShadowColor(color);
				keyHash.setNumberShadowColor(color);
				break;
			case KEYBOARD_BACKGROUND_PRESSED_COLOR:
				keyBackgroundPressedColor = color;
				key0.setBackgroundPressedColor(color);
				key1.setBackgroundPressedColor(color);
				key2.setBackgroundPressedColor(color);
				key3.setBackgroundPressedColor(color);
				key4.setBackgroundPressedColor(color);
				key5.setBackgroundPressedColor(color);
				key6.setBackgroundPressedColor(color);
				key7.setBackgroundPressedColor(color);
				key8.setBackgroundPressedColor(color);
				key9.setBackgroundPressedColor(color);
				keyStar.setBackgroundPressedColor(color);
				keyHash.setBackgroundPressedColor(color);
				break;
			// List changes set customizingTheme to true on the adapter; it starts false in
			// onCreate and is not reset anywhere in this class.
			case LIST_NAME_COLOR:
				efAd.customizingTheme = true;
				listNameColor = color;
				efAd.setNameColor(color);
				efAd.notifyDataSetChanged();
				break;
			case LIST_NUMBER_COLOR:
				efAd.customizingTheme = true;
				listNumberColor = color;
				efAd.setNumberColor(color);
				efAd.notifyDataSetChanged();
				break;
			case LIST_TIME_COLOR:
				efAd.customizingTheme = true;
				listTimeColor = color;
				efAd.setTimeColor(color);
				efAd.notifyDataSetChanged();
				break;
			case LIST_MORE_COLOR:
				efAd.customizingTheme = true;
				listMoreColor = color;
				efAd.setMoreColor(color);
				efAd.notifyDataSetChanged();
				break;
			case LIST_BACKGROUND_COLOR:
				efAd.customizingTheme = true;
				listBackgroundColor = color;
				efAd.setBackgroundColor(listBackgroundColor,
						listBackgroundSelectedColor);
				efAd.notifyDataSetChanged();
				break;
			case LIST_MORE_BACK_COLOR:
				efAd.customizingTheme = true;
				listMoreBackColor = color;
				efAd.setMoreBackColor(color);
				efAd.notifyDataSetChanged();
				break;
			case LIST_HIGHLIGHT_COLOR:
				efAd.customizingTheme = true;
				listHighlightColor = color;
				efAd.setHighlightColor(color);
				efAd.notifyDataSetChanged();
				break;
			case LIST_BACKGROUND_SELECTED_COLOR:
				efAd.customizingTheme = true;
				listBackgroundSelectedColor = color;
				efAd.setBackgroundColor(listBackgroundColor,
						listBackgroundSelectedColor);
				efAd.notifyDataSetChanged();
				break;
			// The whole two-state background is rebuilt from both stored call colors, so changing
			// one keeps the other.
			case CALL_BACKGROUND_COLOR:
				callBackgroundColor = color;

				StateListDrawable sld = new StateListDrawable();
				Drawable pressed = new NumberButtonDrawable(
						callBackgroundPressedColor, callBackgroundPressedColor);
				Drawable normal = new NumberButtonDrawable(callBackgroundColor,
						callBackgroundColor);
				sld.addState(new int[] { android.R.attr.state_pressed },
						pressed);
				sld.addState(new int[] { -android.R.attr.state_pressed }, normal);
				numberButton.setBackgroundDrawable(sld);

				break;
			case CALL_BACKGROUND_PRESSED_COLOR:
				callBackgroundPressedColor = color;

				StateListDrawable sld1 = new StateListDrawable();
				Drawable pressed1 = new NumberButtonDrawable(
						callBackgroundPressedColor, callBackgroundPressedColor);
				Drawable normal1 = new NumberButtonDrawable(
						callBackgroundColor, callBackgroundColor);
				sld1.addState(new int[] { android.R.attr.state_pressed },
						pressed1);
				sld1.addState(new int[] { -android.R.attr.state_pressed },
						normal1);
				numberButton.setBackgroundDrawable(sld1);

				break;
			// The text color needs no rebuild and is applied to the button directly.
			case CALL_TEXT_COLOR:
				callTextColor = color;
				numberButton.setTextColor(callTextColor);
				break;
			}
		}
	}
}
