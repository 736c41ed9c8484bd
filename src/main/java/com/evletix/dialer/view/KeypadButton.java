/*
 * Draws one keypad key on a Button: a digit, an optional row of letters and optional alternative
 * letters. The three paints are static, so every instance shares one font, one set of colours and
 * one text size per paint. init() builds the paints only while the shared flag is false, and
 * clearCache() resets that flag. Layout and drawing both call calculateDrawingData(). It fetches
 * KeypadButtonCoordinates for the measured size, applies the font sizes and measures the text, but
 * it only does this on a button's first pass, after the layout setting changes, or after the cache
 * has been cleared.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.evletix.dialer.R;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.ThemeHelper;
import com.evletix.dialer.view.coordinates.KeypadButtonCoordinates;

/**
 * This class represents a button in T9 keypad
 */
public class KeypadButton extends Button {
    private static final String LOG_TAG = "KeypadButton";

    /**
     * Spec sizes recorded in onMeasure; they feed the coordinate lookup and the horizontal
     * centring in onDraw.
     */
    private int mViewWidth, mViewHeight;
    private String mNumber;
    private String mLetters;
    private String mAlternativeLetters;
    /**
     * Cached pixel widths of mNumber and mLetters at the current text sizes; mLettersWidth is only
     * refreshed when letters are non-null.
     */
    private float mNumberWidth, mLettersWidth;

    private KeypadButtonCoordinates mCoordinates;
    /** Used to determine if we need to calculate coordinates of button content */
    private int mOldKeypad = -1;

    //Use a cache to speed up rendering. Static object are not instantiated for each object instance.
    private static boolean sInit;
    private static Paint sNumberPaint;
    private static TextPaint sLettersPaint;
    private static Paint sAlternativeLettersPaint;

    /**
     * Set the number that will be drawn on the button
     * @param number number itself
     */
    public void setNumber(String number) {
        mNumber = number;
    }

    /**
     * Set letters drawn inside numberpad. Passing null means that there are no letters for this button.
     * @param letters letters
     */
    public void setLetters(String letters) {
        mLetters = letters;
    }

    /**
     * Set letters drawn on the bottom of keypad; ignored if they equal the main letters
     * @param letters letters
     */
    public void setAlternativeLetters(String letters) {
        // TextUtils.equals treats two nulls as equal, so the comparison uses whatever mLetters
        // holds at the time of this call; a later setLetters does not re-check it.
        mAlternativeLetters = TextUtils.equals(letters, mLetters) ? null : letters;
    }

    public KeypadButton(Context context) {
        super(context);
        init(null, 0);
    }

    public KeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public KeypadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        if(getContext() == null) {
            throw new IllegalStateException("Context must not be null!");
        }

        Resources res = getResources();
        if(res == null) {
            return;
        }
        if(attrs != null) {
            // defStyle is passed as the default style attribute, so a style theme attribute given
            // to the three-argument constructor supplies values the XML leaves out.
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.KeypadButton,defStyle,0);

            if(a == null) {
                return;
            }

            // Letters are read before alternative letters so that setAlternativeLetters can compare
            // against letters already set from the same attributes.
            if(a.hasValue(R.styleable.KeypadButton_letters)) {
                setLetters(a.getString(R.styleable.KeypadButton_letters));
            }

            if(a.hasValue(R.styleable.KeypadButton_alternativeLetters)) {
                setAlternativeLetters(a.getString(R.styleable.KeypadButton_alternativeLetters));
            }

            if(a.hasValue(R.styleable.KeypadButton_number)) {
                setNumber(a.getString(R.styleable.KeypadButton_number));
            }

            // A TypedArray must be recycled once read; all values are already copied into fields
            // above.
            a.recycle();
        }
        init();
    }

    private void init() {
        ThemeHelper themeHelper = null;
        // In the layout editor preview the theme helper is skipped and colours come straight from
        // resources.
        if(!isInEditMode()) { //If this is not a preview
            themeHelper = ThemeHelper.getThemeResources(getContext());
        }

        if(themeHelper != null) {
            // The background is set per instance, unlike the paints below.
            setBackgroundDrawable(themeHelper.getDrawable(R.drawable.keypad_btn_background));
        }

        // Only the first instance to get here after startup or clearCache builds the paints, so
        // the font and colours from its context apply to every button.
        if(!sInit) {
            //Load font
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/"+ SettingsManager.getString(getContext(), "keypadFont"));

            //Create paints
            int numberColor;
            if(themeHelper != null) {
                numberColor = themeHelper.getColor(R.color.keypad_number_color);
            } else {
                numberColor = getResources().getColor(R.color.keypad_number_color);
            }

            int lettersColor;
            if(themeHelper != null) {
                lettersColor = themeHelper.getColor(R.color.keypad_letters_color);
            } else {
                lettersColor = getResources().getColor(R.color.keypad_letters_color);
            }

            sNumberPaint = new Paint();
            sNumberPaint.setTypeface(tf);
            sNumberPaint.setStyle(Paint.Style.FILL);
            sNumberPaint.setColor(numberColor);
            sNumberPaint.setAntiAlias(true);

            sLettersPaint = new TextPaint();
            sLettersPaint.setTypeface(tf);
            sLettersPaint.setColor(lettersColor);
            sLettersPaint.setAntiAlias(true);


            sAlternativeLettersPaint = new Paint();
            sAlternativeLettersPaint.setTypeface(tf);
            sAlternativeLettersPaint.setColor(lettersColor);
            sAlternativeLettersPaint.setAntiAlias(true);

            sInit = true;
        }
    }

    /**
     * With sInit false, the next calculateDrawingData on any button fails its early-return check
     * and calls init(), which rebuilds the paints.
     */
    public static void clearCache() {
        sInit = false;
        sNumberPaint = null;
        sLettersPaint = null;
        sAlternativeLettersPaint = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These are the sizes offered by the parent, taken before super measures, not the final
        // measured size.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //Make sure that we have correct width/height values
        calculateDrawingData();
    }

    private void calculateDrawingData() {
        int keypad = SettingsManager.getBoolean(getContext(), "useOldKeypadButtonLayout") ?
                1 : 0;
        // The check only skips work when both this button's cached layout mode still matches and
        // the shared paints exist.
        if(mOldKeypad == keypad && sInit) { //In order to speed up initialization, skip this if pref wasn't changed from prev layout
            return;
        }
        init();
        mCoordinates = KeypadButtonCoordinates.getCoords(getContext(), mViewWidth, mViewHeight);
        mOldKeypad = keypad;

        // Text sizes are set on the shared paints, so the sizes from the most recently
        // recalculated button apply to all buttons.
        sNumberPaint.setTextSize(mCoordinates.numberFontSize);
        sLettersPaint.setTextSize(mCoordinates.lettersFontSize);
        sAlternativeLettersPaint.setTextSize(mCoordinates.alternativeLettersFontSize);

        mNumberWidth = sNumberPaint.measureText(mNumber);
        if(mLetters != null) mLettersWidth = sLettersPaint.measureText(mLetters);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Always calculate coordinates
        calculateDrawingData();

        float numberLeft;
        if(SettingsManager.getBoolean(getContext(), "useOldKeypadButtonLayout")) {
            // Old layout: the digit is right-aligned, so its right edge lands on numberRight.
            numberLeft = mCoordinates.numberRight - mNumberWidth;
        } else { //Center the text
            // mViewWidth / 2 is integer division; for example, width 101 and a digit 30 px wide
            // gives 50 - 15 = 35.
            numberLeft = (mViewWidth / 2) - (mNumberWidth / 2);
        }
        // drawText takes a baseline, so the bottom coordinate is shifted by the stored descent.
        canvas.drawText(mNumber, numberLeft, mCoordinates.numberBottom
                - mCoordinates.numberDescent, sNumberPaint);

        if(mLetters != null) {
            float lettersLeft;
            if(SettingsManager.getBoolean(getContext(), "useOldKeypadButtonLayout")) {
                lettersLeft = mCoordinates.lettersLeft;
            } else {
                lettersLeft = (mViewWidth / 2) - (mLettersWidth / 2);
            }
            float lettersBottom;
            if(SettingsManager.getBoolean(getContext(), "useOldKeypadButtonLayout")) {
                lettersBottom = mCoordinates.lettersBottom;
            } else {
                // Only the new layout shifts the letters by their descent; the old layout uses
                // lettersBottom directly as the baseline.
                lettersBottom = mCoordinates.lettersBottom - mCoordinates.lettersDescent;
            }
            canvas.drawText(mLetters, lettersLeft, lettersBottom, sLettersPaint);
        }

        // Alternative letters are drawn only when the coordinates allow it; they are left-aligned
        // and never centred.
        if(mAlternativeLetters != null && mCoordinates.drawAlternativeLetters) {
            canvas.drawText(mAlternativeLetters, mCoordinates.alternativeLettersLeft,
                    mCoordinates.alternativeLettersBottom - mCoordinates.alternativeLettersDescent,
                    sAlternativeLettersPaint);
        }
    }
}
