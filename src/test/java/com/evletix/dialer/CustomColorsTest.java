package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evletix.dialer.utils.Settings;
import com.evletix.dialer.utils.SettingsXMLHandler;
import com.evletix.dialer.views.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class CustomColorsTest {

    /** Presses Back and answers the save dialog with the given name; returns the next dialog. */
    private static AlertDialog saveAs(CustomColors activity, String name) {
        activity.onBackPressed();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(save).getView()).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pickedColourShowsAtOnceAndIsSavedAndReadBack() throws Exception {
        CustomColors activity = Robolectric.buildActivity(CustomColors.class).setup().get();
        activity.showDialog(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        activity.colorListener.colorChanged(0xff123456);
        assertEquals(0xff123456, ((TextView) activity.findViewById(R.id.number)).getCurrentTextColor());

        AlertDialog refused = saveAs(activity, "ics");
        assertEquals(activity.getString(R.string.custom_colors_save_error_title), shadowOf(refused).getTitle());

        saveAs(activity, "mine");
        File dir = new File(activity.getFilesDir(), "mine");
        assertTrue(new File(dir, "ss.png").exists());
        SettingsXMLHandler handler = new SettingsXMLHandler();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new FileInputStream(new File(dir, "settings.xml"))));
        Settings settings = handler.getSettings();
        assertEquals(0xff123456, settings.callTextColor);
        assertEquals("ics", settings.baseAppTheme);

        CustomColors again = Robolectric.buildActivity(CustomColors.class).setup().get();
        AlertDialog overwrite = saveAs(again, "mine");
        assertEquals(again.getString(R.string.custom_colors_save_overwrite_title), shadowOf(overwrite).getTitle());
    }
}
