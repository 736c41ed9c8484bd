/*
 * Robolectric tests for the CustomColors theme editor. They cover picking a colour through dialog
 * 2, saving under a name through the dialog opened by Back, and reading the saved settings.xml
 * back with SettingsXMLHandler. They also cover opening a saved theme through the "customizeTheme"
 * extra, and the picker's tap and cancel behaviour. saveAs drives the save dialog, and read parses
 * what the save wrote.
 */
package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evletix.dialer.utils.Settings;
import com.evletix.dialer.utils.SettingsXMLHandler;
import com.evletix.dialer.views.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class CustomColorsTest {

    /** Presses Back and answers the save dialog with the given name; returns the next dialog. */
    private static AlertDialog saveAs(CustomColors activity, String name) {
        // The latest alert dialog after Back is taken to be the name prompt, whose view is the
        // EditText. Idling afterwards lets any follow-up dialog appear before it is returned.
        activity.onBackPressed();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(save).getView()).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Parses settings.xml in the given theme directory with a SAX reader and returns the Settings
     * the handler built. It throws if the file is missing.
     */
    private static Settings read(File dir) throws Exception {
        SettingsXMLHandler handler = new SettingsXMLHandler();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new FileInputStream(new File(dir, "settings.xml"))));
        return handler.getSettings();
    }

    @Test
    public void pickedColourShowsAtOnceAndIsSavedAndReadBack() throws Exception {
        CustomColors activity = Robolectric.buildActivity(CustomColors.class).setup().get();
        // Item 2 of dialog 2 opens the colour picker. The test then calls the listener directly
        // instead of touching the picker.
        activity.showDialog(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        activity.colorListener.colorChanged(0xff123456);
        // The number's text colour changes at once, before anything is saved.
        assertEquals(0xff123456, ((TextView) activity.findViewById(R.id.number)).getCurrentTextColor());

        // Saving as "ics" is refused with the error title. That is the same name the saved
        // settings later report as baseAppTheme.
        AlertDialog refused = saveAs(activity, "ics");
        assertEquals(activity.getString(R.string.custom_colors_save_error_title), shadowOf(refused).getTitle());

        saveAs(activity, "mine");
        File dir = new File(activity.getFilesDir(), "mine");
        // A successful save creates a directory under the files dir holding ss.png and
        // settings.xml.
        assertTrue(new File(dir, "ss.png").exists());
        Settings settings = read(dir);
        assertEquals(0xff123456, settings.callTextColor);
        assertEquals("ics", settings.baseAppTheme);

        // A fresh activity saving under an existing name gets the overwrite prompt instead of
        // saving at once.
        CustomColors again = Robolectric.buildActivity(CustomColors.class).setup().get();
        AlertDialog overwrite = saveAs(again, "mine");
        assertEquals(again.getString(R.string.custom_colors_save_overwrite_title), shadowOf(overwrite).getTitle());
    }

    @Test
    public void aSavedThemeOpensWithAllItsColours() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine");
        dir.mkdirs();
        // Writes a minimal theme: a base theme plus one colour written as eight hex digits without
        // a leading sign.
        Files.write(new File(dir, "settings.xml").toPath(), ("<settings><baseAppTheme value=\"dark\"/>"
                + "<listBackgroundSelectedColor color=\"ff123456\"/></settings>").getBytes());
        Intent intent = new Intent().putExtra("customizeTheme", "mine");
        CustomColors activity = Robolectric.buildActivity(CustomColors.class, intent).setup().get();
        saveAs(activity, "copy");
        // The copy keeps a colour that was loaded but never edited, so loading fills in every
        // colour present in the file.
        assertEquals(0xff123456, read(new File(dir.getParentFile(), "copy")).listBackgroundSelectedColor);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnThePickerPicksAndCancellingPutsTheOldColourBack() {
        CustomColors activity = Robolectric.buildActivity(CustomColors.class).setup().get();
        TextView number = activity.findViewById(R.id.number);
        activity.showDialog(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        activity.colorListener.colorChanged(0xff123456);
        // Dismissing after colorChanged keeps 0xff123456 as the current colour before the picker
        // opens a second time.
        ShadowDialog.getLatestDialog().dismiss();
        activity.showDialog(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // Takes the first child of the dialog content's first child as the picker's drawing view.
        // It is drawn once on a 220x220 canvas before the tap lands at 110,110.
        View triangle = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        triangle = ((ViewGroup) triangle).getChildAt(0);
        triangle.draw(new Canvas(Bitmap.createBitmap(220, 220, Bitmap.Config.ARGB_8888)));

        long t = SystemClock.uptimeMillis();
        triangle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 110, 0));
        triangle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 110, 110, 0));
        // A tap picks a new colour, and it shows on the number at once.
        assertNotEquals(0xff123456, number.getCurrentTextColor());

        // Cancelling restores the colour the number had when the picker opened.
        picker.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff123456, number.getCurrentTextColor());
    }
}
