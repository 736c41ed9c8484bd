/*
 * A keypad grid whose size comes from settings: in portrait its height is forced to a chosen
 * dimension, and in landscape its width is. After the first layout pass it registers itself as the
 * click and long-click listener of every child button. A click can vibrate, plays a DTMF tone
 * through a ToneGenerator rebuilt on each click, and passes the key's character to the registered
 * listener. checkNeedRelayout compares the stored layout flag and the current size with the
 * settings, so a caller can tell when the view must be re-inflated or resized.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;

import com.evletix.dialer.R;
import com.evletix.dialer.utilities.SettingsManager;

public class KeypadLayout extends GridFillLayout implements View.OnClickListener, View.OnLongClickListener {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "KeypadLayout";

	/**
	 * Last seen value of the "useOldKeypadButtonLayout" setting, read in init and updated by
	 * checkNeedRelayout, so each change of the setting is reported only once.
	 */
	private boolean mOldKeypadBtn;

	/**
	 * Guards onLayout so that listeners are attached on the first layout pass only; children added
	 * after that pass get none.
	 */
	private boolean mListenersSet = false;
	private OnKeypadBtnClickedListener mOnKeypadBtnClickedListener;
	/**
	 * Replaced on every click by getToneGenerator, which releases the previous instance first.
	 */
	private ToneGenerator mToneGenerator;
	private Vibrator mVibrator;

	public KeypadLayout(Context context) {
		super(context, null);
		init();
	}

	public KeypadLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public KeypadLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Checks if layout must be resized
	 *
	 * @return true if must be resized
	 */
	public boolean checkNeedRelayout() {
		// A changed flag returns true and stores the new value. For example, stored false and
		// setting true gives true, and the next call with the setting unchanged goes on to the
		// size check.
		boolean oldKeypadButton = SettingsManager.getBoolean(getContext(), "useOldKeypadButtonLayout");

		// if the button layout setting changed, we must resize
		if (mOldKeypadBtn != oldKeypadButton) {
			mOldKeypadBtn = oldKeypadButton;
			return true;
		}

		// if is portrait get height and check is it same as requiredHeight
		// if is landscape get width and check is it same as requiredWidth
		switch (getContext().getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (getHeight() == getRequiredHeight()) {
					return false;
				}

				return true;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (getWidth() == getRequiredWidth()) {
					return false;
				}

				return true;
		}

		return false;
	}

	private void init() {
		mOldKeypadBtn = SettingsManager.getBoolean(getContext(), "useOldKeypadButtonLayout");
	}

	/**
	 * Setting values 1, 2 and 3 pick the medium, large and xlarge heights; any other value,
	 * including 0, falls through to the default keypad_height.
	 */
	public int getRequiredHeight() {
		final Resources res = getContext().getResources();
		switch (SettingsManager.getInt(getContext(), "keypadButtonHeight")) {
			case 1:
				return res.getDimensionPixelSize(R.dimen.keypad_height_medium);
			case 2:
				return res.getDimensionPixelSize(R.dimen.keypad_height_large);
			case 3:
				return res.getDimensionPixelSize(R.dimen.keypad_height_xlarge);
		}

		return res.getDimensionPixelSize(R.dimen.keypad_height);
	}

	/**
	 * Reads the same "keypadButtonHeight" setting with the same 1 to 3 mapping, choosing among the
	 * width dimensions.
	 */
	public int getRequiredWidth() {
		final Resources res = getContext().getResources();
		switch (SettingsManager.getInt(getContext(), "keypadButtonHeight")) {
			case 1:
				return res.getDimensionPixelSize(R.dimen.keypad_width_medium);
			case 2:
				return res.getDimensionPixelSize(R.dimen.keypad_width_large);
			case 3:
				return res.getDimensionPixelSize(R.dimen.keypad_width_xlarge);
		}

		return res.getDimensionPixelSize(R.dimen.keypad_width);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the dimension that matches the orientation is replaced with an EXACTLY spec; the
		// other spec is passed on from the parent unchanged.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(getRequiredHeight(), MeasureSpec.EXACTLY);
		} else {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(getRequiredWidth(), MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Runs after super.onLayout so the children are in place; any null child is skipped.
		if (!mListenersSet) {
			int childCount = getChildCount();
			View v;
			for (int i = 0; i < childCount; i++) {
				v = getChildAt(i);
				if (v != null) {
					v.setOnClickListener(this);
					v.setOnLongClickListener(this);
				}
			}

			mListenersSet = true;
		}
	}

	public void setOnKeypadBtnClickedListener(OnKeypadBtnClickedListener onKeypadBtnClickedListener) {
		mOnKeypadBtnClickedListener = onKeypadBtnClickedListener;
	}

	/**
	 * The system vibrator service is looked up on first use and then cached.
	 */
	private Vibrator getVibrator() {
		if (mVibrator == null) {
			mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		}

		return mVibrator;
	}

	/**
	 * Each call releases the old generator before deciding anything, and returns null when DTMF is
	 * turned off in settings or when construction fails. Outside normal ringer mode the generator
	 * is created at volume 0.
	 */
	private ToneGenerator getToneGenerator() {
		boolean playDTMF = SettingsManager.getBoolean(getContext(), "playDTMF");
		if (mToneGenerator != null) {
			mToneGenerator.release();
		}
		//if don't play DTMF don't create tone generator
		if (!playDTMF) {
			mToneGenerator = null;
			return mToneGenerator;
		}


		AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		int ringerMode = audio.getRingerMode(); //play touch tones at volume only in normal ringer mode
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
		// Scales the ring volume to a percentage with integer division; for example, volume 5 of a
		// maximum of 7 gives 500 / 7 = 71.
		currentVolume = (currentVolume * 100) / audio.getStreamMaxVolume(AudioManager.STREAM_RING);

		try {
			if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 0);
			} else {
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, currentVolume);
			}
		} catch (RuntimeException e) {
			mToneGenerator = null;
		}

		return mToneGenerator;
	}

	@Override
	public void onClick(View view) {
		// The duration comes from settings and is passed to Vibrator.vibrate, which takes
		// milliseconds.
		if (SettingsManager.getBoolean(getContext(), "vibrate")) {
			int directDialVibrationDuration = SettingsManager.getInt(getContext(), "vibrationDuration");
			getVibrator().vibrate(directDialVibrationDuration);
		}

		String tone = null;
		int toneId = -1;

		// Maps the button id to a DTMF tone constant and to the character sent to the listener;
		// the # key uses TONE_DTMF_P, the pound tone.
		switch (view.getId()) {
			case R.id.keypad_btn_1:
				toneId = ToneGenerator.TONE_DTMF_1;
				tone = "1";
				break;
			case R.id.keypad_btn_2:
				toneId = ToneGenerator.TONE_DTMF_2;
				tone = "2";
				break;
			case R.id.keypad_btn_3:
				toneId = ToneGenerator.TONE_DTMF_3;
				tone = "3";
				break;
			case R.id.keypad_btn_4:
				toneId = ToneGenerator.TONE_DTMF_4;
				tone = "4";
				break;
			case R.id.keypad_btn_5:
				toneId = ToneGenerator.TONE_DTMF_5;
				tone = "5";
				break;
			case R.id.keypad_btn_6:
				toneId = ToneGenerator.TONE_DTMF_6;
				tone = "6";
				break;
			case R.id.keypad_btn_7:
				toneId = ToneGenerator.TONE_DTMF_7;
				tone = "7";
				break;
			case R.id.keypad_btn_8:
				toneId = ToneGenerator.TONE_DTMF_8;
				tone = "8";
				break;
			case R.id.keypad_btn_9:
				toneId = ToneGenerator.TONE_DTMF_9;
				tone = "9";
				break;
			case R.id.keypad_btn_0:
				toneId = ToneGenerator.TONE_DTMF_0;
				tone = "0";
				break;
			case R.id.keypad_btn_s:
				toneId = ToneGenerator.TONE_DTMF_S;
				tone = "*";
				break;
			case R.id.keypad_btn_h:
				toneId = ToneGenerator.TONE_DTMF_P;
				tone = "#";
				break;
		}

		ToneGenerator toneGenerator = getToneGenerator();
		if (toneGenerator != null) {
			// Each tone lasts 150 ms.
			toneGenerator.startTone(toneId, 150);
		}

		// For a view id not covered by the switch, the listener receives null.
		if (mOnKeypadBtnClickedListener != null) {
			mOnKeypadBtnClickedListener.onBtnClicked(tone);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Keys 1 to 9 give ids 0 to 8 with a null tone. The 0, # and * keys keep id -1 and give
		// "+", "#" and "*".
		String tone = null;
		int id = -1;
		switch (view.getId()) {
			case R.id.keypad_btn_1:
				id = 0;
				break;
			case R.id.keypad_btn_2:
				id = 1;
				break;
			case R.id.keypad_btn_3:
				id = 2;
				break;
			case R.id.keypad_btn_4:
				id = 3;
				break;
			case R.id.keypad_btn_5:
				id = 4;
				break;
			case R.id.keypad_btn_6:
				id = 5;
				break;
			case R.id.keypad_btn_7:
				id = 6;
				break;
			case R.id.keypad_btn_8:
				id = 7;
				break;
			case R.id.keypad_btn_9:
				id = 8;
				break;
			case R.id.keypad_btn_0:
				tone = "+";
				break;
			case R.id.keypad_btn_h:
				tone = "#";
				break;
			case R.id.keypad_btn_s:
				tone = "*";
				break;
		}

		// With no listener this returns false, so under standard Android handling the long press
		// is not consumed and the ordinary click still fires on release.
		return mOnKeypadBtnClickedListener != null && mOnKeypadBtnClickedListener.onBtnLongClicked(id, tone);
	}

	/**
	 * Translation expressed in units of the view's height; a float divided by a height of 0 gives
	 * an infinite or NaN result.
	 */
	public float getYFraction() {
		final int height = getHeight();
		return (getTranslationY() / height);
	}

	public void setYFraction(float fraction) {
		final int height = getHeight();

		// A fraction of 1 moves the view down by its full height; before the view has a height, it
		// is moved 9999 px down instead.
		setTranslationY((height > 0) ? (fraction * height)
				: 9999);
	}

	public interface OnKeypadBtnClickedListener {
		void onBtnClicked(String tone);

		boolean onBtnLongClicked(int id, String tone);
	}
}
