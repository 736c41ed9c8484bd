/*
 * Draws KeyButton and MyToggleButton at a fixed 100 by 50 pixels and reads pixels back, checking
 * that buttons built from attributes or from code are made and drawn without failing and that the
 * colours given reach the bitmap.
 */
package com.evletix.dialer.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evletix.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderButtonsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 50);
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void buttonsBuiltInCodeOrWithoutAlternateLettersDraw() {
        // Has letters but no keyBackground attribute; the only check is that drawing throws
        // nothing.
        draw(new KeyButton(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.numberText, "5")
                .addAttribute(R.attr.lettersText, "JKL").build()));
        // Built and styled from code but never drawn; only these calls are checked not to throw.
        KeyButton fromCode = new KeyButton(mContext);
        fromCode.setNumberSize(20);
        fromCode.setBorderColor(0xff111111, 0xff222222, 0xff333333, 0xff444444);

        MyToggleButton toggle = new MyToggleButton(mContext);
        toggle.setColors(0xff000000, 0xff333333, 0xff00ff00);
        toggle.setChecked(true);
        // Once checked, the toggle paints the third colour given near the middle of its top edge.
        assertEquals(0xff00ff00, draw(toggle).getPixel(50, 2));
    }

    @Test
    public void aKeyBackgroundFromTheLayoutFillsTheKey() {
        KeyButton key = new KeyButton(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.numberText, "5")
                .addAttribute(R.attr.keyBackground, "#ff00ff00").build());
        // The background given in the layout reaches the key's corner at (2, 2).
        assertEquals(0xff00ff00, draw(key).getPixel(2, 2));
    }
}
