/*
 * Builds the dialer's settings screen from an XML preference hierarchy. It attaches a click or
 * change handler to each entry and creates the numbered dialogs those handlers open through
 * showDialog and onCreateDialog. Registration state decides which options can be changed: onCreate
 * calls setBillingObserver, whose updateKeyBought sets fullVersion and reg from in-app purchases,
 * a stored or file-provided user and key pair, or a seven-day trial. Only after that call does
 * onCreate disable the premium options. Billing callbacks later run updateKeyBought again and
 * close the purchase progress dialog. Choices made in the dialogs are committed to the default
 * SharedPreferences.
 */
package com.evletix.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.evletix.billing.BillingController;
import com.evletix.billing.BillingRequest.ResponseCode;
import com.evletix.billing.helper.AbstractBillingObserver;
import com.evletix.billing.model.Transaction;
import com.evletix.billing.model.Transaction.PurchaseState;
import com.evletix.dialer.adapters.AccountsAdapter;
import com.evletix.dialer.utils.KeyCheck;
import com.evletix.dialer.utils.LogCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Dialogs are identified by the int ids 0 to 9. onCreateDialog builds each one the first time its
 * id is shown, and the activity reuses that dialog on later showDialog calls.
 */
public class DialerSettings extends PreferenceActivity {

	/**
	 * Kept as a field so restoreTransactions can ask whether purchases were already restored
	 * before requesting them again.
	 */
	private AbstractBillingObserver mBillingObserver;
	/**
	 * True while the product is purchased, a key is valid or trial days remain. updateKeyBought
	 * resets it to false before deciding, and onCreate reads it only after that call.
	 */
	private boolean fullVersion=true;
	/**
	 * Set only when a purchase or a valid key is found. Once true, tapping the registration entry
	 * no longer opens the buy dialog.
	 */
	private boolean reg=false;
	private boolean vibrate = false;
	/**
	 * Milliseconds, loaded in onCreate and used to seed dialog 4, whose range is 10 to 99.
	 */
	private int vibrationDur = 35;
	private boolean closeAfterCall = false;
	/**
	 * Seconds, loaded in onCreate and used to seed dialog 5, whose range is 1 to 5.
	 */
	private int closeAfterCallDur = 1;
	/**
	 * Product id passed to the purchase request and matched against transactions and purchase
	 * responses.
	 */
	private String item="reg_key";
	private LogCollector mLogCollector;
	/**
	 * A field rather than a local because updateKeyBought and the key dialogs rewrite its title
	 * and summary after onCreate returns.
	 */
	private Preference registered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content is set up, which super.onCreate
		// does for a PreferenceActivity.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mLogCollector=new LogCollector(this, 0);

		// These values are read only here, so the vibration and close-after-call dialogs take them
		// as starting values only when first built.
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean allowOrientationChanged = prefs.getBoolean("allowOrientationChange", false);
		vibrate = prefs.getBoolean("vibrate", false);
		vibrationDur = prefs.getInt("vibrationDuration", 35);
		closeAfterCall = prefs.getBoolean("closeAfterCall", false);
		closeAfterCallDur = prefs.getInt("closeAfterCallDuration", 1);
		// Locks the screen to portrait unless orientation changes were allowed. The setting is
		// read in onCreate, so a new choice applies the next time this screen is created.
		if(!allowOrientationChanged)	
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must run before any findPreference call, since those lookups return entries of this
		// hierarchy.
		addPreferencesFromResource(R.xml.settings);

		PreferenceGroup prefs_general =  (PreferenceGroup) findPreference("prefs_general");

		PreferenceScreen touchPrefs=(PreferenceScreen)findPreference("touchPrefs");
		PreferenceScreen lookPrefs=(PreferenceScreen)findPreference("lookPrefs");
		PreferenceScreen behaviorPrefs=(PreferenceScreen)findPreference("behaviorPrefs");
		Preference vibratePref=(Preference)findPreference("vibrate");
		Preference themeChooser=(Preference)findPreference("theme_chooser");
		Preference clearNotification=(Preference)findPreference("clearNotification");
		Preference closeAfterCallPref=(Preference)findPreference("closeAfterCall");
		Preference accountsPref=(Preference)findPreference("show_accounts");

		// These options live in nested screens, so they are looked up on their parent screen and
		// disabled together below when fullVersion is false.
		Preference hideContactIcon=(Preference)lookPrefs.findPreference("hideContactIcon");
		Preference hideKeyboardOnTouch=(Preference)touchPrefs.findPreference("hideKeyboard");
		Preference swipeRightListAction=(Preference)touchPrefs.findPreference("swipeRightListAction");
		Preference swipeLeftListAction=(Preference)touchPrefs.findPreference("swipeLeftListAction");
		Preference onClickAction=(Preference)touchPrefs.findPreference("onClickAction");
		Preference showKeyboard=(Preference)behaviorPrefs.findPreference("showKeyboard");
		Preference askBeforeSpeedDial=(Preference)behaviorPrefs.findPreference("askBeforeSpeedDial");
		Preference askBeforeCall=(Preference)behaviorPrefs.findPreference("askBeforeCall");
		Preference closeAfterCall=(Preference)behaviorPrefs.findPreference("closeAfterCall");
		Preference searchInside=(Preference)behaviorPrefs.findPreference("searchInside");
		Preference sortingMethod=(Preference)behaviorPrefs.findPreference("sortingMethod");
		CheckBoxPreference keepInMemory=(CheckBoxPreference)behaviorPrefs.findPreference("keepInMemory");
		CheckBoxPreference orientationPref=(CheckBoxPreference)behaviorPrefs.findPreference("allowOrientationChange");
		Preference hideKeyboardLand=(Preference)behaviorPrefs.findPreference("hideKeyboardLandscape");

		// The landscape keyboard option is only usable while orientation changes are allowed.
		hideKeyboardLand.setEnabled(allowOrientationChanged);

		// Keeps the clear-notification entry only for API levels from Gingerbread up to, but not
		// including, Ice Cream Sandwich. For example, level 10 keeps it, while levels 8 and 14
		// remove it.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			behaviorPrefs.removePreference(clearNotification);

		PreferenceGroup prefs_about_cat =  (PreferenceGroup) findPreference("prefs_about_cat");
		Preference customPref = (Preference) findPreference("key");
		Preference sendLogs = (Preference) findPreference("send_logs");
		Preference obtainKey = (Preference) findPreference("obtainKey");
		registered=(Preference) findPreference("registered");

		// Must come before the fullVersion check below, because it runs updateKeyBought
		// synchronously, and that sets fullVersion, reg and the registered entry's text.
		setBillingObserver();
		// These three entries are removed from the about category. Their click handlers are still
		// attached further down.
		prefs_about_cat.removePreference(sendLogs);
		prefs_about_cat.removePreference(obtainKey);
		prefs_about_cat.removePreference(customPref);
		// Without a purchase, an accepted key or a remaining trial day, the premium options stay
		// visible but cannot be changed.
		if(!fullVersion){
			hideContactIcon.setEnabled(false);
			hideKeyboardOnTouch.setEnabled(false);
			swipeRightListAction.setEnabled(false);
			swipeLeftListAction.setEnabled(false);
			onClickAction.setEnabled(false);
			showKeyboard.setEnabled(false);
			askBeforeSpeedDial.setEnabled(false);
			askBeforeCall.setEnabled(false);
			closeAfterCall.setEnabled(false);
			searchInside.setEnabled(false);
			sortingMethod.setEnabled(false);
			orientationPref.setEnabled(false);
			hideKeyboardLand.setEnabled(false);
		}
		Preference version=(Preference)findPreference("version");
		version.setTitle(getString(R.string.app_name) + " v" + getString(R.string.version));
		// The summary comes from a format resource. A non-empty translation credit is appended to
		// it on its own line.
		String translation = getString(R.string.translation);
		String summary = String.format(getString(R.string.prefs_dialer_summary), "Alex Example");
		if(!translation.equals(""))
			summary+="\n"+translation;
		version.setSummary(summary);

		// Opens a key entry dialog built on each click. The stored user and key prefill it; when
		// both are empty it falls back to the first two lines of a key file on external storage.
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.key_dialog, (ViewGroup)findViewById(R.id.relativeLayout00));
				final EditText userEdit=(EditText)layout.findViewById(R.id.editUser);
				final EditText keyEdit=(EditText)layout.findViewById(R.id.editKey);
				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String user=prefs.getString("user", "");
				String key=prefs.getString("key", "");
				// The file is tried only when neither value is stored. A missing file or a read
				// error is printed and leaves the fields empty.
				if(key.equals("") && user.equals("")) {
					try {
						File keyFile= new File(Environment.getExternalStorageDirectory() + "/com.evletix.dialer.key");

						FileInputStream fileInput =new FileInputStream(keyFile);
						BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
						String line = new String();
						String readString = reader.readLine();
						// Line one is the user and line two is the key. A file with fewer lines
						// leaves the missing value as the empty stored string.
						if(readString != null)
							user = readString;
						readString = reader.readLine();
						if(readString != null)
							key = readString;
					} 
					catch (FileNotFoundException e) {
						e.printStackTrace();        		
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				userEdit.setText(user);
				keyEdit.setText(key);

				AlertDialog alertDialog = new AlertDialog.Builder(DialerSettings.this).create();
				alertDialog.setTitle(getString(R.string.prefs_enter_key));
				alertDialog.setView(layout);
				alertDialog.setButton(getString(R.string.prefs_ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						String user = userEdit.getText().toString();
						String key = keyEdit.getText().toString();
						// Only a pair accepted by KeyCheck is saved. On success the key entries
						// are removed from the about category and the registered entry shows the
						// user name.
						if(KeyCheck.checkKeyA(user, key,DialerSettings.this)){
							SharedPreferences customSharedPreference=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = customSharedPreference.edit();
							editor.putString("user", user);
							editor.putString("key", key);
							editor.commit();
							prefs_about_cat.removePreference(customPref);
							prefs_about_cat.removePreference(obtainKey);
							registered.setTitle(R.string.prefs_registered);
							registered.setSummary(getString(R.string.prefs_registered_summary) +" "+user);
							Toast.makeText(DialerSettings.this, getString(R.string.prefs_valid), Toast.LENGTH_SHORT).show();        					
						}else{
							Toast.makeText(DialerSettings.this, getString(R.string.prefs_invalid), Toast.LENGTH_SHORT).show();        				
						}
					}	

				});

				// setButton2 fills the dialog's second, negative button slot, which only cancels.
				alertDialog.setButton2(getString(R.string.prefs_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				alertDialog.show();
				return true;
			}
		});
		themeChooser.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(DialerSettings.this, ThemeChooser.class));
				return true;
			}

		});

		obtainKey.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				showDialog(0);
				return true;
			}
		});

		// Once reg is true this entry does nothing, so a registered user is never offered the
		// purchase dialog.
		registered.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				if(!reg)
					showDialog(7);
				return true;
			}
		});

		version.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				showDialog(1);
				return true;
			}
		});
		
		sendLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				showDialog(2);
				return true;
			}
		});

		vibratePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				showDialog(4);
				return true;
			}
		});

		closeAfterCallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				showDialog(5);
				return true;
			}
		});
		accountsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override public boolean onPreferenceClick(Preference preference) {
				showDialog(6);
				return true;
			}
		});

		// A change listener runs before the new value is stored, so isChecked still returns the
		// old state and its negation is the value being set. Checking the box therefore enables
		// the landscape option.
		orientationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				hideKeyboardLand.setEnabled(!orientationPref.isChecked());
				return true;
			}
		});
		// Same pattern as above: the negated old checkbox state is the new value passed to the
		// application.
		keepInMemory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				DialerApplication.keepInMemory(!keepInMemory.isChecked());
				return true;
			}
		});
	}
	/**
	 * The activity calls this only the first time showDialog is used with an id and keeps the
	 * returned dialog, so controls built here keep their state between openings. Unknown ids
	 * return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 0: Linkify marks the web addresses in the message, and LinkMovementMethod makes
		// them tappable. The positive button opens a payment page in the browser.
		if(id == 0){//How to obtain a key
			final TextView message = new TextView(this);
			final SpannableString s = new SpannableString(this.getText(R.string.prefs_howto_text));
			Linkify.addLinks(s, Linkify.WEB_URLS);
			message.setText(s);
			message.setTextColor(Color.WHITE);
			message.setPadding(8, 8, 8, 8);
			message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prefs_howto_title))
			.setPositiveButton("PayPal", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
					startActivity(browserIntent);
				}
			})
			.setNegativeButton(getString(R.string.prefs_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.setView(message);

			dialog = builder.create();

		} else if(id == 1){//Contact
			// Dialog 1: the positive button starts an ACTION_SEND intent with a fixed recipient
			// and the app name as subject. Cancel only closes the dialog.
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.contact_me_title))
			.setMessage(getString(R.string.contact_me_text))
			.setPositiveButton(getString(R.string.contact_me_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent email=new Intent(android.content.Intent.ACTION_SEND);  
					email.setType("application/octet-stream");  
					email.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{"developer@mail.example"});  
					email.putExtra(android.content.Intent.EXTRA_SUBJECT,  DialerSettings.this.getString(R.string.app_name));  
					startActivity(email);  
				}
			})
			.setNegativeButton(getString(R.string.prefs_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog = builder.create();

		} else if(id == 2){//Send logs
			// Dialog 2: after confirmation, logs are collected on a background thread while dialog
			// 3 shows progress.
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prefs_send_logs))
			.setMessage(getString(R.string.prefs_send_logs_alert_text))
			.setPositiveButton(getString(R.string.log_pos), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							// collect runs off the UI thread. Its Boolean result reaches
							// onPostExecute back on the UI thread.
							return mLogCollector.collect();
						}
						
						// Runs on the UI thread before doInBackground, so the progress dialog is
						// up before collection starts.
						@Override protected void onPreExecute() {
							showDialog(3);
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							// A true result hands the collected log to sendLog with a fixed
							// recipient and subject. Dialog 3 is then dismissed.
							if(result)
								mLogCollector.sendLog("developer@mail.example","myDialer Logs","");
							else
								showDialog(3);
							dismissDialog(3);
						};
					}.execute();
				}
			})
			.setNegativeButton(getString(R.string.log_neg), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog = builder.create();

		} else if(id == 3){//Collecting logs
			// Dialog 3: an indeterminate spinner shown while logs are collected.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Progress");
			progressDialog.setMessage("Collecting logs...");
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;

		} else if(id == 4){// Vibrate
			RelativeLayout layout = new RelativeLayout(this);
			LinearLayout mainLayout = new LinearLayout(this);
			final CheckBox vibCheck = new CheckBox(this);
			vibCheck.setText(getString(R.string.prefs_enable_vibration));
			vibCheck.setChecked(vibrate);
			final SeekBar vibDurS = new SeekBar(this);
			final EditText vibDurE = new EditText(this);
			vibCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					vibDurS.setEnabled(checked);
					vibDurE.setEnabled(checked);
				}
			});
			vibDurS.setEnabled(vibrate);
			vibDurE.setEnabled(vibrate);
			vibDurS.setId(0);
			// Seek bar progress 0 to 89 maps to 10 to 99 ms by adding 10. For example, a stored 35
			// ms starts the bar at 25.
			vibDurS.setMax(89);
			vibDurS.setProgress(vibrationDur - 10);
			vibDurS.setPadding(5, 5, 5, 5);
			// The phone input type brings up the numeric keypad. The key listener set below limits
			// input to digits.
			vibDurE.setRawInputType(InputType.TYPE_CLASS_PHONE);
			vibDurE.setText(Integer.toString(vibrationDur));
			vibDurE.setTransformationMethod(new SingleLineTransformationMethod());
			vibDurE.addTextChangedListener(new TextWatcher() {
				// Last accepted bar position, used when the typed text is unparsable or above the
				// range.
				int lastVal = vibrationDur - 10;

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Empty or unparsable text keeps lastVal, so the bar is set back to its
					// previous position.
					int value = lastVal;
					try{
						value = Integer.parseInt(s.toString()) - 10;
					}catch (Exception e) {
					}
					// Typed 50 gives progress 40 and moves the bar. Typed 120 gives 110, above 89,
					// so the text is rewritten to the last valid value. Typed 5 gives -5 and
					// neither branch runs until more digits are entered.
					if(value >= 0 && value <= 89){
						vibDurS.setProgress(value);
						lastVal = value;
						vibDurE.selectAll();
					}else if(value > 89){
						value = lastVal;
						vibDurS.setProgress(value);
						lastVal = value;
						// Replacing the text fires this watcher again with a valid number, which
						// then takes the first branch.
						s.replace(0, s.length(), Integer.toString(value+10));
						vibDurE.selectAll();
					}
				}
			});
			vibDurE.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override public void onFocusChange(View v, boolean hasFocus) {
					// Selecting all the text on focus lets a newly typed number replace the old
					// one.
					if(hasFocus)
						((EditText) v).selectAll();
				}
			});
			// The field and the unit label need ids so the LEFT_OF rules below can refer to them.
			vibDurE.setId(1);
			vibDurE.setPadding(15, 5, 5, 5);
			// Digits only: no sign and no decimal point.
			vibDurE.setKeyListener(new CustomDigitsKeyListener(false, false));
			vibDurE.selectAll();
			TextView vibDurT = new TextView(this);
			vibDurT.setText("ms");
			vibDurT.setId(2);
			vibDurT.setPadding(5, 5, 5, 5);

			// Row layout: the unit label sits at the right edge and the 50-pixel field to its
			// left. The bar stretches from the left edge up to the field.
			RelativeLayout.LayoutParams lpT = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpT.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpT.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams lpS = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpS.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpS.addRule(RelativeLayout.LEFT_OF, vibDurE.getId());
			lpS.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams lpE = new RelativeLayout.LayoutParams(
					50, LayoutParams.WRAP_CONTENT);
			lpE.addRule(RelativeLayout.LEFT_OF, vibDurT.getId());
			lpE.addRule(RelativeLayout.CENTER_VERTICAL);

			layout.addView(vibDurT, lpT);
			layout.addView(vibDurE, lpE);
			layout.addView(vibDurS, lpS);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(vibCheck);
			mainLayout.addView(layout);
			mainLayout.setPadding(5, 5, 5, 5);
			vibDurS.requestFocus();
			vibDurS.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				// Every change of bar position writes the progress plus 10 into the field, so the
				// field and bar stay in step.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
					vibDurE.setText(Integer.toString(progress +10));
				}
			});

			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prefs_vibrate))
			.setPositiveButton(getString(R.string.prefs_ok), new DialogInterface.OnClickListener() {
				// Only OK saves, taking the length from the bar plus 10. Cancel leaves the
				// preferences unchanged, but the reused dialog keeps the edited controls for its
				// next opening.
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences customSharedPreference=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = customSharedPreference.edit();
					editor.putBoolean("vibrate", vibCheck.isChecked());
					editor.putInt("vibrationDuration",vibDurS.getProgress() +10);
					editor.commit();
				}
			})
			.setNegativeButton(getString(R.string.prefs_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.setView(mainLayout);

			dialog = builder.create();
		}

		else if(id == 5){// Close after call
			RelativeLayout layout = new RelativeLayout(this);
			LinearLayout mainLayout = new LinearLayout(this);
			final CheckBox closeCheck = new CheckBox(this);
			closeCheck.setText(getString(R.string.prefs_enable_close_after_call));
			closeCheck.setChecked(closeAfterCall);
			final SeekBar closeDurS = new SeekBar(this);
			final EditText closeDurE = new EditText(this);
			closeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					closeDurS.setEnabled(checked);
					closeDurE.setEnabled(checked);
				}
			});
			closeDurS.setEnabled(closeAfterCall);
			closeDurE.setEnabled(closeAfterCall);
			closeDurS.setId(0);
			// For example, a stored delay of 3 s starts the bar at 2.
			closeDurS.setMax(4);
			closeDurS.setProgress(closeAfterCallDur - 1);
			closeDurS.setPadding(5, 5, 5, 5);
			closeDurE.setRawInputType(InputType.TYPE_CLASS_PHONE);
			closeDurE.setText(Integer.toString(closeAfterCallDur));
			closeDurE.setTransformationMethod(new SingleLineTransformationMethod());
			closeDurE.addTextChangedListener(new TextWatcher() {
				int lastVal = closeAfterCallDur - 1;

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int value = lastVal;
					try{
						value = Integer.parseInt(s.toString()) - 1;
					}catch (Exception e) {
					}
					// Typed 4 gives progress 3. Typed 9 gives 8, above 4, so the text reverts to
					// the last valid delay. Typed 0 gives -1 and is left as typed.
					if(value >= 0 && value <= 4){
						closeDurS.setProgress(value);
						lastVal = value;
						closeDurE.selectAll();
					}else if(value > 4){
						value = lastVal;
						closeDurS.setProgress(value);
						lastVal = value;
						s.replace(0, s.length(), Integer.toString(value+1));
						closeDurE.selectAll();
					}
				}
			});
			closeDurE.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
						((EditText) v).selectAll();
				}
			});
			// Ids 3 and 4 serve the same LEFT_OF rules as the ids in dialog 4.
			closeDurE.setId(3);
			closeDurE.setPadding(15, 5, 5, 5);
			closeDurE.setKeyListener(new CustomDigitsKeyListener(false, false));
			closeDurE.selectAll();
			TextView closeDurT = new TextView(this);
			closeDurT.setText("s");
			closeDurT.setId(4);
			closeDurT.setPadding(5, 5, 5, 5);

			RelativeLayout.LayoutParams lpT = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpT.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpT.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams lpS = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpS.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpS.addRule(RelativeLayout.LEFT_OF, closeDurE.getId());
			lpS.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams lpE = new RelativeLayout.LayoutParams(
					50, LayoutParams.WRAP_CONTENT);
			lpE.addRule(RelativeLayout.LEFT_OF, closeDurT.getId());
			lpE.addRule(RelativeLayout.CENTER_VERTICAL);

			layout.addView(closeDurT, lpT);
			layout.addView(closeDurE, lpE);
			layout.addView(closeDurS, lpS);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(closeCheck);
			mainLayout.addView(layout);
			mainLayout.setPadding(5, 5, 5, 5);
			closeDurS.requestFocus();
			closeDurS.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
					closeDurE.setText(Integer.toString(progress +1));
				}
			});

			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prefs_close_after_call))
			.setPositiveButton(getString(R.string.prefs_ok), new DialogInterface.OnClickListener() {
				// Saves the checkbox state and the bar position plus 1 as the delay in seconds.
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences customSharedPreference=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = customSharedPreference.edit();
					editor.putBoolean("closeAfterCall", closeCheck.isChecked());
					editor.putInt("closeAfterCallDuration",closeDurS.getProgress() +1);
					editor.commit();
				}
			})
			.setNegativeButton(getString(R.string.prefs_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.setView(mainLayout);

			dialog = builder.create();
		}
		else if(id == 6){// Accounts
			// Dialog 6: the adapter supplies the account rows and no item click listener is set
			// here. The adapter receives the created dialog afterwards.
			final AccountsAdapter accountsAdapter=new AccountsAdapter(this);
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prefs_accounts))
			.setAdapter(accountsAdapter, null)
			.setPositiveButton(getString(R.string.prefs_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// An empty enabled string is never saved, so the previous account selection
					// stays stored when nothing is enabled.
					if(!accountsAdapter.getEnabledString().equals("")){
						SharedPreferences customSharedPreference=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = customSharedPreference.edit();
						editor.putString("enabled_accounts", accountsAdapter.getEnabledString());
						editor.commit();
					}
				}
			})
			.setNegativeButton(getString(R.string.prefs_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			dialog = builder.create();
			accountsAdapter.setDialog((AlertDialog) dialog);

		}else if(id == 7){//Buy
			// Dialog 7: offers a purchase, key entry through dialog 9, or cancel.
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.how_to_reg))
			.setMessage(getString(R.string.how_to_reg_message))
			.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The loading dialog 8 stays up until a billing callback dismisses it.
					showDialog(8);
					BillingController.requestPurchase(DialerSettings.this, item, true);
				}
			})
			.setNegativeButton(getString(R.string.dont_buy), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.setNeutralButton(getString(R.string.prefs_enter_key), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(9);
				}
			});
			dialog = builder.create();
		}else if(id == 8){
			// Dialog 8: a spinner closed by onPurchaseStateChanged or onRequestPurchaseResponse.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			dialog = progressDialog; 
		}else if(id == 9){
			// Dialog 9: the same key entry flow as the click handler in onCreate. It is built once
			// and reused, and on success it leaves the about entries in place.
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.key_dialog, (ViewGroup)findViewById(R.id.relativeLayout00));
			final EditText userEdit=(EditText)layout.findViewById(R.id.editUser);
			final EditText keyEdit=(EditText)layout.findViewById(R.id.editKey);
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String user=prefs.getString("user", "");
			String key=prefs.getString("key", "");
			if(key.equals("") && user.equals("")) {
				try {
					File keyFile= new File(Environment.getExternalStorageDirectory() + "/com.evletix.dialer.key");

					FileInputStream fileInput =new FileInputStream(keyFile);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
					String line = new String();
					String readString = reader.readLine();
					if(readString != null)
						user = readString;
					readString = reader.readLine();
					if(readString != null)
						key = readString;
				} 
				catch (FileNotFoundException e) {
					e.printStackTrace();        		
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			userEdit.setText(user);
			keyEdit.setText(key);
			AlertDialog.Builder alertDialogBuild = new AlertDialog.Builder(this);
			alertDialogBuild.setTitle(getString(R.string.prefs_enter_key))
			.setView(layout)
			.setPositiveButton(getString(R.string.prefs_ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					String user = userEdit.getText().toString();
					String key = keyEdit.getText().toString();
					if(KeyCheck.checkKeyA(user, key,DialerSettings.this)){
						SharedPreferences customSharedPreference=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = customSharedPreference.edit();
						editor.putString("user", user);
						editor.putString("key", key);
						editor.commit();
						registered.setTitle(R.string.prefs_registered);
						registered.setSummary(getString(R.string.prefs_registered_summary) +" "+user);
						Toast.makeText(DialerSettings.this, getString(R.string.prefs_valid), Toast.LENGTH_SHORT).show();    					
					}else{
						Toast.makeText(DialerSettings.this, getString(R.string.prefs_invalid), Toast.LENGTH_SHORT).show();        				
					}
				}	

			})
			.setNegativeButton(getString(R.string.prefs_cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = alertDialogBuild.create();
		}
		return dialog;
	}

	/**
	 * A digit key listener that reports the phone input type, so the phone keypad is offered while
	 * only digits are accepted.
	 */
	public class CustomDigitsKeyListener extends DigitsKeyListener {
		public CustomDigitsKeyListener() {
			super(false, false);
		}
		public CustomDigitsKeyListener(boolean sign, boolean decimal) {
			super(sign, decimal);
		}
		@Override
		public int getInputType() {
			return android.text.InputType.TYPE_CLASS_PHONE;
		}
	}

	/**
	 * Registers an observer that forwards billing callbacks to this activity and asks whether
	 * billing is supported. It then evaluates registration at once from the known transactions and
	 * keys.
	 */
	public void setBillingObserver() {
		mBillingObserver = new AbstractBillingObserver(this) {
			@Override public void onBillingChecked(boolean supported) {
				DialerSettings.this.onBillingChecked(supported);
			}
			@Override public void onPurchaseStateChanged(
					String itemId, PurchaseState state) {
				DialerSettings.this.onPurchaseStateChanged(itemId, state);			
			}
			@Override public void onRequestPurchaseResponse(
					String itemId, ResponseCode response) {
				DialerSettings.this.onRequestPurchaseResponse(itemId, response);	
			}
		};
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		// Runs immediately rather than waiting for callbacks, so onCreate has fullVersion set
		// before it disables options.
		updateKeyBought();
	}
	/**
	 * When billing is supported, purchases are restored once so that the product's state arrives
	 * through onPurchaseStateChanged.
	 */
	public void onBillingChecked(boolean supported) {
		if (supported) {
			// Check available in-app items and their purchase state
			restoreTransactions();
		}      
	}

	public void onPurchaseStateChanged(String itemId, PurchaseState state) {

		// Recomputes registration from the updated transactions. dismissDialog throws
		// IllegalArgumentException when dialog 8 was never shown, and that exception is ignored.
		updateKeyBought();
		try{
			dismissDialog(8);
		}catch(IllegalArgumentException e){
			//ignore
		}
	}

	public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
		try{
			dismissDialog(8);
		}catch(IllegalArgumentException e){
			//ignore
		}
		// Only an OK response for this product triggers a new registration check.
		if(itemId.equals(item) && response == ResponseCode.RESULT_OK){
			updateKeyBought();
		}
	}
	private void restoreTransactions() {
		if (!mBillingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);
		}
	}

	/**
	 * Checks in order: a purchased transaction for item wins; otherwise a user and key pair
	 * accepted by KeyCheck; otherwise the trial decides. fullVersion is cleared first so that
	 * every path ends with a deliberate value.
	 */
	private void updateKeyBought() {
		fullVersion=false;
		List<Transaction> transactions = BillingController.getTransactions(this);
		for (Transaction t : transactions) {
			if (t.purchaseState == Transaction.PurchaseState.PURCHASED && t.productId.equals(item)) {
				registered.setTitle(R.string.prefs_registered);
				registered.setSummary(getString(R.string.prefs_registered_summary));
				fullVersion=true;
				reg=true;
				return;
			}
		}
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// From Gingerbread on, the package install time replaces the stored firstRun value. If the
		// package lookup fails, the trial counts from today.
		long firstRunDate=prefs.getLong("firstRun", 0);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
			try {
				 firstRunDate=getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
			} catch (NameNotFoundException e) {
				 firstRunDate=System.currentTimeMillis();
			}
		}
		// Julian days with a zero offset turn both times into whole-day numbers. If installed on
		// day 100, day 103 gives 7-3 = 4 days left, and day 107 gives 0, which counts as expired.
		int firstRunDay = Time.getJulianDay(firstRunDate, 0);
		int currentDay = Time.getJulianDay(System.currentTimeMillis(), 0);
		int trialDaysLeft=7-(currentDay-firstRunDay);
		String user=prefs.getString("user", "");
		String key=prefs.getString("key", "");
		// Unlike the dialogs, this reads the key file whenever no user entry has been stored at
		// all.
		if(!prefs.contains("user")) {
			try {
				File keyFile= new File(Environment.getExternalStorageDirectory() + "/com.evletix.dialer.key");

				FileInputStream fileInput =new FileInputStream(keyFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
				String line = new String();
				String readString = reader.readLine();
				if(readString != null)
					user = readString;
				readString = reader.readLine();
				if(readString != null)
					key = readString;
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();        		
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(!user.equals("") && !key.equals("")){
			if(KeyCheck.checkKeyA(user, key,DialerSettings.this)){
				// A pair read from the file is saved once accepted, so later checks find it in
				// preferences.
				prefs.edit().putString("user", user).putString("key", key).commit();
				registered.setTitle(R.string.prefs_registered);
				registered.setSummary(getString(R.string.prefs_registered_summary));
				fullVersion=true;
				reg=true;
			}else{
				registered.setTitle(R.string.prefs_not_registered);
				if(trialDaysLeft>0){
					fullVersion=true;
					registered.setSummary(String.format(getString(R.string.prefs_trial_days_left), trialDaysLeft));
				}
				else{
					registered.setSummary(getString(R.string.prefs_trial_expired));
					fullVersion=false;
				}
			}
		}else{
			registered.setTitle(R.string.prefs_not_registered);
			if(trialDaysLeft>0){
				registered.setSummary(String.format(getString(R.string.prefs_trial_days_left), trialDaysLeft));
				fullVersion=true;
			}
			else{
				registered.setSummary(getString(R.string.prefs_trial_expired));
				fullVersion=false;
			}
		}
	}
}
