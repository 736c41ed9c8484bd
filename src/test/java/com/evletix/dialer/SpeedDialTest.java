/*
 * Drives the speed-dial screen for one slot. The activity is started with an extra naming slot 2,
 * a number is typed into the dialog it opens and confirmed, and then the stored setting and the
 * grid row are both checked. Slot 2 from the intent is read back at index 1 from both
 * SettingsManager and the grid adapter.
 */
package com.evletix.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evletix.dialer.utilities.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {

    @Test
    public void theGivenSlotGetsANumberThatIsKeptAndShownWithItsContact() {
        Device.install();
        Device.addContact("Bob Jones", false, "555-2000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeedDial.class).putExtra("speedDial", 2);
        SpeedDial activity = Robolectric.buildActivity(SpeedDial.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("5552000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts work to the main looper, so the looper is drained before the setting and
        // the grid are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("5552000", SettingsManager.getQuickDial(activity, 1));
        GridView grid = activity.findViewById(R.id.speedDialGrid);
        TextView slot = grid.getAdapter().getView(1, null, grid).findViewById(R.id.SpeedNumber);
        assertEquals("2. Bob Jones", slot.getText().toString());
    }
}
