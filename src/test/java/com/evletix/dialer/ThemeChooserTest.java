/*
 * Tests the theme chooser against themes saved under the app's files directory, each a folder
 * holding settings.xml and ss.png, listed beside three entries that need no folder. A theme is
 * selected with itemChanged(position), and press then clicks a button and accepts its confirm
 * dialog. The chosen name goes into the appTheme preference, which also sets where the
 * current-theme mark shows. The gallery count is three plus the saved folders: 4 with one folder,
 * 6 with three.
 */
package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooserTest {

    /**
     * Each action button here opens an AlertDialog, so the latest one is accepted and the looper
     * drained before the caller checks the result.
     */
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
        // Entries that are not themes, listed before the theme, take no gallery place.
        File files = saved.getParentFile();
        // File.list() order is not tied to the names, so the loop creates other0, other1 and so on
        // only while mine is still listed first.
        for (int i = 0; Arrays.asList(files.list()).indexOf("mine") == 0; i++) {
            new File(files, "other" + i).createNewFile();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("appTheme", "mine").commit();
        ThemeChooser activity = Robolectric.buildActivity(ThemeChooser.class).setup().get();
        Gallery gallery = activity.findViewById(R.id.gallery);
        // One saved folder plus three others gives 4, and the mark is visible on opening with
        // appTheme set to mine.
        assertEquals(4, gallery.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.theme_current).getVisibility());

        // Position 1 is dark, and choosing it rewrites appTheme.
        activity.itemChanged(1);
        press(activity, R.id.theme_choose);
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(activity).getString("appTheme", ""));

        // Customize passes the selected theme's name to CustomColors in the customizeTheme extra.
        press(activity, R.id.theme_customize);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomColors.class.getName(), started.getComponent().getClassName());
        assertEquals("dark", started.getStringExtra("customizeTheme"));

        // Position 3, the last of four, is the saved folder. Removing it deletes the folder and
        // shrinks the gallery to 3, and the name label then reads ICS (3/3).
        activity.itemChanged(3);
        press(activity, R.id.theme_remove);
        assertFalse(saved.exists());
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals("ICS (3/3)", ((TextView) activity.findViewById(R.id.theme_name)).getText().toString());
    }

    @Test
    public void currentMarkFollowsTheChosenThemeAcrossVisits() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"one", "two", "three"}) {
            File saved = new File(app.getFilesDir(), name);
            saved.mkdirs();
            new File(saved, "settings.xml").createNewFile();
            // Each ss.png gets real image bytes from the light theme drawable rather than an empty
            // file.
            try (InputStream in = app.getResources().openRawResource(R.drawable.theme_light)) {
                Files.copy(in, new File(saved, "ss.png").toPath());
            }
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appTheme", "two").commit();
        ActivityController<ThemeChooser> controller = Robolectric.buildActivity(ThemeChooser.class).setup();
        ThemeChooser activity = controller.get();
        // Three saved folders plus three other entries give 6.
        assertEquals(6, ((Gallery) activity.findViewById(R.id.gallery)).getAdapter().getCount());
        View current = activity.findViewById(R.id.theme_current);

        activity.itemChanged(1);
        press(activity, R.id.theme_choose);
        // Moving from the chosen position 1 to position 5 hides the mark and leaves theme_choose
        // enabled.
        activity.itemChanged(5);
        assertEquals(View.GONE, current.getVisibility());
        assertTrue(activity.findViewById(R.id.theme_choose).isEnabled());

        // After stop and restart, the mark must follow position 1, the theme just chosen, not two,
        // which appTheme named when the activity was created.
        controller.pause().stop().restart().start().resume();
        activity.itemChanged(1);
        assertEquals(View.VISIBLE, current.getVisibility());
    }
}
