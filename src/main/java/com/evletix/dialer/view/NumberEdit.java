/*
 * An EditText that holds the dialed number, inserting text at the cursor and deleting the
 * character before it. It returns false from onCheckIsTextEditor, so the input method does not
 * treat it as an editor and keypad buttons supply its input.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class NumberEdit extends EditText {
	public NumberEdit(Context context) {
		super(context);
	}

	public NumberEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override public boolean onCheckIsTextEditor() {
		return false;
	}

	/**
	 * Rebuilds the whole text with the string inserted at the selection start. The cursor then
	 * moves one place right, so "12|3" plus "5" gives "125|3".
	 */
	public void addText(String str) {
		String text = getText().toString();
		int pos = getSelectionStart();
		StringBuilder sb = new StringBuilder(text);
		sb.insert(pos, str);
		text = sb.toString();
		setText(text);
		if (getText().length() > 0) {
			pos++;
			setSelection(pos);
		}
	}

	/**
	 * Clears EditText
	 */
	public void clear() {
		setText("");
	}

	/**
	 * Removes the char before the current cursor position
	 */
	public void removeText() {
		String text = getText().toString();
		int pos = getSelectionStart();

		// With the cursor at the start there is no character before it, so nothing is deleted.
		if (text.length() == 0 || pos == 0) {
			return;
		}

		StringBuilder sb = new StringBuilder(text);
		sb.delete(pos - 1, pos);

		text = sb.toString();
		setText(text);

		pos--;
		setSelection(pos);
	}
}
