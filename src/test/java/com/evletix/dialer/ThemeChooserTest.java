package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooserTest {

    private static void press(ThemeChooser activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsThemesAndChoosesRemovesAndCustomizes() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine");
        saved.mkdirs();
        new File(saved, "settings.xml").createNewFile();
        new File(saved, "ss.png").createNewFile();
        ThemeChooser activity = Robolectric.buildActivity(ThemeChooser.class).setup().get();
        Gallery gallery = activity.findViewById(R.id.gallery);
        assertEquals(4, gallery.getAdapter().getCount());

        activity.itemChanged(1);
        press(activity, R.id.theme_choose);
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(activity).getString("appTheme", ""));

        press(activity, R.id.theme_customize);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomColors.class.getName(), started.getComponent().getClassName());
        assertEquals("dark", started.getStringExtra("customizeTheme"));

        activity.itemChanged(3);
        press(activity, R.id.theme_remove);
        assertFalse(saved.exists());
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals("ICS (3/3)", ((TextView) activity.findViewById(R.id.theme_name)).getText().toString());
    }
}
