/*
 * Lets the user view and edit the numbers for speed-dial keys 1 to 9, all kept in the default
 * shared preferences. load reads the nine values into the grid's adapter. A tap, or the launching
 * extra, opens edit, whose dialog buttons call save, which writes one key and reloads the grid.
 */
package com.evletix.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.evletix.dialer.adapters.SpeedDialAdapter;

/**
 * The nine speed-dial slots of keys 1 to 9, stored as "speedDial1".."speedDial9". A tap on a slot
 * sets or removes its number; the slot given in the "speedDial" extra is opened at once.
 */
public class SpeedDial extends Activity {
    private SpeedDialAdapter mAdapter;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed_dial);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAdapter = new SpeedDialAdapter(this);
        load();
        GridView grid = (GridView) findViewById(R.id.speedDialGrid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions start at 0 and slots at 1, so position 0 edits speedDial1.
                edit(position + 1);
            }
        });
        // A missing extra gives 0, which is out of range, so nothing opens; only 1 to 9 open a
        // dialog.
        int slot = getIntent().getIntExtra("speedDial", 0);
        if (slot >= 1 && slot <= 9) {
            edit(slot);
        }
    }

    private void load() {
        // Array index i holds the number for key i + 1; an unset slot is an empty string.
        String[] numbers = new String[9];
        for (int i = 0; i < 9; i++) {
            numbers[i] = mPrefs.getString("speedDial" + (i + 1), "");
        }
        mAdapter.setList(numbers);
        mAdapter.notifyDataSetChanged();
    }

    private void save(int slot, String number) {
        // commit writes before load re-reads all nine keys, so the grid shows the new value at
        // once.
        mPrefs.edit().putString("speedDial" + slot, number).commit();
        load();
    }

    /**
     * The field is prefilled with the slot's current number. Save stores the trimmed text, so a
     * blank field empties the slot just as Remove does; Cancel changes nothing.
     */
    private void edit(final int slot) {
        final EditText number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setText(mPrefs.getString("speedDial" + slot, ""));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.speed_dial_title, slot))
                .setView(number)
                .setPositiveButton(R.string.speed_dial_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        save(slot, number.getText().toString().trim());
                    }
                })
                .setNeutralButton(R.string.speed_dial_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        save(slot, "");
                    }
                })
                .setNegativeButton(R.string.prefs_cancel, null)
                .show();
    }
}
