/*
 * Checks that NumberEdit inserts at the cursor and deletes before it: 1 then 3 gives 13, and with
 * the cursor at 1, adding 2 gives 123 with the cursor after the 2, so removeText drops the 2 and
 * leaves 13 with the cursor at 1.
 */
package com.evletix.dialer.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberEditTest {

    @Test
    public void digitsGoInAtTheCursorAndBackspaceRemovesTheOneBeforeIt() {
        NumberEdit edit = new NumberEdit(RuntimeEnvironment.getApplication());
        edit.addText("1");
        edit.addText("3");
        edit.setSelection(1);
        edit.addText("2");
        assertEquals("123", edit.getText().toString());
        edit.removeText();
        assertEquals("13", edit.getText().toString());
        assertEquals(1, edit.getSelectionStart());
    }
}
