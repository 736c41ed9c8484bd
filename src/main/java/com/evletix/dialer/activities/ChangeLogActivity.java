/*
 * Shows the changelog string as padded, scrollable text, titled with the changelog toast's text.
 */
package com.evletix.dialer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evletix.dialer.R;

/**
 * Shows what changed in this version, opened from the toast shown after an update.
 */
public class ChangeLogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.toast_changelog);
        TextView text = new TextView(this);
        text.setText(R.string.changelog);
        // This is 16 dp in pixels: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        // The scroll view lets a changelog longer than the screen be read.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
