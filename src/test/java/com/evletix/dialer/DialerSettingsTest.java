/*
 * Robolectric tests for the DialerSettings preference screen on a fresh stub device. They check
 * that premium entries stay disabled while unregistered, and that neither buying nor a key makes
 * the app premium. They also check that dialog choices reach both the default SharedPreferences
 * and SettingsManager, that the accounts dialog controls which contacts ContactsService marks
 * enabled, and which service or activity the keep-in-memory and theme entries start. Dialogs are
 * driven by number through showDialog and answered with the click helper.
 */
package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evletix.billing.BillingController;
import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.utilities.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;


import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class DialerSettingsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private DialerSettings mSettings;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        Device.install();
        // Each test gets a newly installed stub device and a resumed settings activity.
        mSettings = Robolectric.buildActivity(DialerSettings.class).setup().get();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    private Preference pref(String key) {
        return mSettings.findPreference(key);
    }

    /**
     * Idles after the click so work that the dialog handler posts has run before the assertions.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void premiumPreferencesAreOffWhileUnregisteredAndBuyingOrAKeyDoesNotRegister() {
        // Premium entries are disabled while showSeparators stays enabled, and the registered
        // entry shows the trial-expired summary.
        assertFalse(pref("sortingMethod").isEnabled());
        assertFalse(pref("contactClickAction").isEnabled());
        assertTrue(pref("showSeparators").isEnabled());
        assertEquals(mSettings.getString(R.string.prefs_trial_expired), pref("registered").getSummary());

        // Confirming the purchase dialog sends a "reg_key" request to the billing controller, but
        // premium stays off.
        pref("registered").getOnPreferenceClickListener().onPreferenceClick(pref("registered"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(BillingController.getRequests().contains("reg_key"));
        assertFalse(DialerApplication.isPremium());

        // Dialog 9 takes a user name and a key; this pair is rejected with the invalid toast.
        mSettings.showDialog(9);
        AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) keyDialog.findViewById(R.id.editUser)).setText("someone");
        ((EditText) keyDialog.findViewById(R.id.editKey)).setText("1234-5678");
        click(keyDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mSettings.getString(R.string.prefs_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(DialerApplication.isPremium());
    }

    @Test
    public void dialogsStoreTheirValuesAndNewerKeysReachSettingsManager() {
        // Dialog 5's view is a LinearLayout whose first child is the checkbox. Confirming stores
        // closeAfterCall where both the preferences and SettingsManager see it.
        mSettings.showDialog(5);
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ((LinearLayout) shadowOf(close).getView()).getChildAt(0)).setChecked(true);
        click(close, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mPrefs.getBoolean("closeAfterCall", false));
        assertTrue(SettingsManager.getBoolean(mApp, "closeAfterCall"));

        // Dialog 4 has the same layout and stores the vibrate flag.
        mSettings.showDialog(4);
        AlertDialog vibrate = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ((LinearLayout) shadowOf(vibrate).getView()).getChildAt(0)).setChecked(true);
        click(vibrate, DialogInterface.BUTTON_POSITIVE);
        assertTrue(SettingsManager.getBoolean(mApp, "vibrate"));

        ((ListPreference) pref("keypadButtonHeight")).setValue("2");
        assertEquals(2, SettingsManager.getInt(mApp, "keypadButtonHeight"));
    }

    @Test
    public void accountsDialogStoresEnabledAccountsAndTheListHonoursThem() {
        // Wendy is on a com.google account and Paul on none, so the dialog lists two entries: the
        // phone and the work account.
        long work = Device.addContact("Wendy Work", false, "555-9000");
        Device.setAccount(work, "work@example.com", "com.google");
        Device.addContact("Paul Phone", false, "555-8000");
        mSettings.showDialog(6);
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = accounts.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The phone comes first; untick the work account.
        list.getAdapter().getView(1, null, list).performClick();
        click(accounts, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mSettings.getString(R.string.account_phone), mPrefs.getString("enabled_accounts", ""));

        // AsyncTasks run inline and the cache is cleared, so the service loads with the new
        // account setting. The first getContactList starts the load, idling delivers it, and the
        // loop reads the loaded list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContactsService.clearCache();
        ContactsService service = Robolectric.buildService(ContactsService.class).create().get();
        service.getContactList();
        shadowOf(Looper.getMainLooper()).idle();
        for (com.evletix.dialer.classes.Contact contact : service.getContactList()) {
            // Every contact must be enabled except Wendy, and the contact's name is the failure
            // message.
            assertEquals(contact.name, !contact.name.equals("Wendy Work"), contact.enabled);
        }
    }

    @Test
    public void keepInMemoryAndThemeEntries() {
        CheckBoxPreference keep = (CheckBoxPreference) pref("keepInMemory");
        // Calls the change listener directly: true starts EmptyService. The box is ticked first so
        // the later false is a change from on to off, which stops it.
        keep.getOnPreferenceChangeListener().onPreferenceChange(keep, true);
        assertEquals(EmptyService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        keep.setChecked(true);
        keep.getOnPreferenceChangeListener().onPreferenceChange(keep, false);
        assertEquals(EmptyService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());

        // The theme entry starts ThemeChooser from the settings activity.
        pref("theme_chooser").getOnPreferenceClickListener().onPreferenceClick(pref("theme_chooser"));
        assertEquals(ThemeChooser.class.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
    }
}
