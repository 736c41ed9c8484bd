/*
 * Draws a dialer key showing a digit and up to two rows of letters over a bordered background, all
 * styled from XML attributes. init copies the attributes into fields and Paint objects, and
 * measures "8" and "ABC" once as size references for placing text. onMeasure stores the sizes
 * offered by the parent. onDraw builds the background on first use, then places the labels by the
 * orientation captured at construction. Setters update the matching Paint and invalidate. Setters
 * that change the background's colors or mode set it to null, so the next draw rebuilds it.
 */
package com.evletix.dialer.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.evletix.dialer.R;
import com.evletix.dialer.drawables.KeyButtonDrawable;

/**
 * Custom button for dialer buttons
 * 
 */
public class KeyButton extends Button {

	private String numberText = "";
	private String lettersText = "";
	private String lettersAltText = "";
	private int numberTextColor = 0;
	private int lettersTextColor = 0;
	private int lettersAltTextColor = 0;
	private int borderTopColor = 0;
	private int borderBottomColor = 0;
	private int borderLeftColor = 0;
	private int borderRightColor = 0;
	private int backgroundPressedColor = 0;
	private float numberTextSize = 0;
	private float lettersTextSize = 0;
	private float lettersAltTextSize = 0;
	private int shadowColor;
	private float shadowRadius;
	private float shadowDx;
	private float shadowDy;
	private Paint paintNumberText;
	private Paint paintLettersText;
	private Paint paintAltLettersText;
	private Paint paintTop;
	private Paint paintBottom;
	private Paint paintLeft;
	private Paint paintRight;
	/**
	 * Bounds of "8" at the number size, not of the actual digit, so every key places its digit
	 * with the same reference height and width.
	 */
	private Rect numberRect;
	/**
	 * In portrait this keeps the bounds of "ABC", which setLettersSize measures again. In
	 * landscape, onDraw overwrites it with the bounds of the real letters before each use.
	 */
	private Rect lettersRect;
	private Rect lettersAltRect;
	private boolean wasPressed = true;
	private Bitmap bmp;
	private Drawable background = null;
	private boolean isPressed2 = false;
	private Typeface font;
	/**
	 * Captured once, when the view is constructed; rotating only changes the layout if the view is
	 * created again.
	 */
	private int orientation = getResources().getConfiguration().orientation;
	/**
	 * Set from the measure spec sizes in onMeasure; 0 before the first measure.
	 */
	private int width;
	private int height;

	public KeyButton(Context context) {
		super(context);
		init(null);
	}

	public KeyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public KeyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * With null attrs from the one-argument constructor, attributes the theme does not supply take
	 * the defaults given here: 0 for colors, sizes and shadow values, and null for strings. Only
	 * lettersAltText is turned into "", because the letter-size choice below and onDraw call
	 * equals on it directly. numberText and lettersText can stay null.
	 */
	private void init(AttributeSet attrs) {
		TypedArray styles = getContext().obtainStyledAttributes(attrs,
				R.styleable.KeyButton);
		background = styles.getDrawable(R.styleable.KeyButton_keyBackground);
		backgroundPressedColor = styles.getColor(R.styleable.KeyButton_backgroundPressedColor, 0);
		numberText = styles.getString(R.styleable.KeyButton_numberText);
		lettersText = styles.getString(R.styleable.KeyButton_lettersText);
		lettersAltText = styles.getString(R.styleable.KeyButton_lettersAltText);
		if (lettersAltText == null)
			lettersAltText = "";
		numberTextColor = styles.getColor(R.styleable.KeyButton_numberTextColor, 0);
		lettersTextColor = styles.getColor(R.styleable.KeyButton_lettersTextColor, 0);
		lettersAltTextColor = styles.getColor(R.styleable.KeyButton_lettersAltTextColor, 0);
		borderTopColor = styles.getColor(R.styleable.KeyButton_borderTopColor, 0);
		borderBottomColor = styles.getColor(R.styleable.KeyButton_borderBottomColor, 0);
		borderLeftColor = styles.getColor(R.styleable.KeyButton_borderLeftColor, 0);
		borderRightColor = styles.getColor(R.styleable.KeyButton_borderRightColor, 0);
		numberTextSize = styles.getDimension(R.styleable.KeyButton_numberTextSize, 0);
		lettersTextSize = styles.getDimension(R.styleable.KeyButton_lettersTextSize, 0);
		lettersAltTextSize = styles.getDimension(R.styleable.KeyButton_lettersAltTextSize, 0);
		shadowColor = styles.getColor(R.styleable.KeyButton_shadowColor, 0);
		shadowRadius = styles.getFloat(R.styleable.KeyButton_shadowRadius, 0);
		shadowDx = styles.getFloat(R.styleable.KeyButton_shadowDx, 0);
		shadowDy = styles.getFloat(R.styleable.KeyButton_shadowDy, 0);
		paintNumberText = new Paint();
		paintNumberText.setColor(numberTextColor);
		paintNumberText.setTextSize(numberTextSize);
		paintNumberText.setShadowLayer(shadowRadius, shadowDx, shadowDy,
				shadowColor);
		paintNumberText.setAntiAlias(true);
		paintLettersText = new Paint();
		paintLettersText.setColor(lettersTextColor);
		// With an alternate row, the primary letters are 3sp smaller than lettersTextSize,
		// converted with the screen metrics. For example, 28px with a scaled density of 2 gives 28
		// - 6 = 22px.
		if (lettersAltText.equals("")) {
			paintLettersText.setTextSize(lettersTextSize);
		} else {
			paintLettersText
					.setTextSize(lettersTextSize
							- TypedValue
									.applyDimension(
											TypedValue.COMPLEX_UNIT_SP, 3,
											getContext().getResources()
													.getDisplayMetrics()));
		}
		paintLettersText.setAntiAlias(true);
		paintAltLettersText = new Paint();
		paintAltLettersText.setColor(lettersAltTextColor);
		paintAltLettersText.setTextSize(lettersAltTextSize);
		paintAltLettersText.setAntiAlias(true);
		paintTop = new Paint();
		paintBottom = new Paint();
		paintLeft = new Paint();
		paintRight = new Paint();
		paintTop.setColor(borderTopColor);
		paintBottom.setColor(borderBottomColor);
		paintLeft.setColor(borderLeftColor);
		paintRight.setColor(borderRightColor);
		numberRect = new Rect();
		lettersAltRect = new Rect();
		lettersRect = new Rect();

		paintNumberText.getTextBounds("8", 0, 1, numberRect);
		// Measured after the size choice above, so these bounds reflect the size the letters are
		// actually drawn at.
		paintLettersText.getTextBounds("ABC", 0, 3, lettersRect);

		// Must come after the last read from styles, since a recycled TypedArray cannot be read.
		styles.recycle();
	}

	/**
	 * Builds a background only when none exists, so a keyBackground from XML is kept until a
	 * setter clears it. Normally it builds a state list: the pressed state gets a
	 * KeyButtonDrawable with top and bottom colors swapped and the pressed fill, and the unpressed
	 * state gets them in order with a fill of 0. With isPressed2, it builds one pressed-look
	 * drawable that ignores touch state.
	 */
	private void drawBackground() {
		if (background == null) {
			if (!isPressed2) {
				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[] { android.R.attr.state_pressed },
						new KeyButtonDrawable(borderBottomColor,
								borderTopColor, backgroundPressedColor));
				sld.addState(new int[] { -android.R.attr.state_pressed },
						new KeyButtonDrawable(borderTopColor,
								borderBottomColor, 0));
				sld.setBounds(0, 0, width, height);
				background = sld;
			} else {
				background = new KeyButtonDrawable(borderBottomColor,
						borderTopColor, backgroundPressedColor);
				background.setBounds(0, 0, width, height);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the spec sizes instead of super's measured result, so the key fills exactly what
		// the parent offers; an UNSPECIFIED spec can yield 0.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		// Resizes an existing background; a null one receives these bounds when drawBackground
		// builds it.
		if (background != null)
			background.setBounds(0, 0, width, height);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas cnv) {
		if (background == null)
			drawBackground();
		// super.onDraw is never called, so the Button's own text is not drawn; only the labels
		// below appear on top of the background.
		background.draw(cnv);
		// Portrait puts the digit and the letters side by side. The digit ends 10px left of
		// center, and the letters start 5px left of center. With width 200 and a digit 30px wide,
		// the digit starts at 60 and the letters at 95. The digit baseline (height + digit height)
		// / 2 centers it vertically: with height 100 and digit height 40, that is 70.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			cnv.drawText(numberText, width / 2 - numberRect.width() - 10,
					(height + numberRect.height()) / 2, paintNumberText);
			if (lettersText != null) {
				// A single row of letters has its baseline one letter-height below center, so the
				// glyphs fill the area just below the middle. With height 100 and letters 20px
				// tall, the baseline is 70.
				if (!lettersText.equals("") && lettersAltText.equals("")) {
					cnv.drawText(lettersText, width / 2 - 5, (height / 2 + lettersRect
							.height()), paintLettersText);
				} else if (!lettersText.equals("")
						&& !lettersAltText.equals("")) {
					// With two rows, the primary baseline sits 5px above center and the alternate
					// baseline at (height + letter height) / 2 + 10. With height 100 and letters
					// 20px tall, these are 45 and 70.
					cnv.drawText(lettersText, width / 2 - 5, (height / 2 - 5),
							paintLettersText);
				}
			}
			if (lettersAltText != null && !lettersAltText.equals("")) {
				cnv.drawText(lettersAltText, width / 2 - 5, (height + lettersRect
						.height()) / 2 + 10, paintAltLettersText);
			}
		} else {
			// Landscape stacks the labels, each centered horizontally by its own width. With
			// height 100, digit height 40 and letters 20px tall, the baselines are 50 for the
			// digit, 75 for the letters and (100 + 40 + 20) / 2 + 15 = 95 for the alternate row.
			cnv.drawText(numberText, ((width - numberRect.width()) / 2),
					height / 2, paintNumberText);
			if (lettersText != null) {
				if (!lettersText.equals("") && lettersAltText.equals("")) {
					// Measures the real letters on every draw to center them; this also changes
					// the height used for the alternate row's baseline below.
					paintLettersText.getTextBounds(lettersText, 0,
							lettersText.length(), lettersRect);
					cnv.drawText(lettersText,
							(width - lettersRect.width()) / 2, (height + numberRect
									.height()) / 2 + 5, paintLettersText);
				} else if (!lettersText.equals("")
						&& !lettersAltText.equals("")) {
					paintLettersText.getTextBounds(lettersText, 0,
							lettersText.length(), lettersRect);
					cnv.drawText(lettersText,
							(width - lettersRect.width()) / 2, (height + numberRect
									.height()) / 2 + 5, paintLettersText);
				}
			}
			if (lettersAltText != null && !lettersAltText.equals("")) {
				// Uses lettersRect as left by the letters above, or as last measured earlier if
				// lettersText is empty or null.
				paintAltLettersText.getTextBounds(lettersAltText, 0,
						lettersAltText.length(), lettersAltRect);
				cnv.drawText(
						lettersAltText,
						(width - lettersAltRect.width()) / 2,
						(height + numberRect.height() + lettersRect.height()) / 2 + 15,
						paintAltLettersText);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void drawableStateChanged() {
		// Hands the pressed state to a stateful background so the state list switches drawables;
		// invalidate redraws the text with it.
		super.drawableStateChanged();
		final Drawable d = background;
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
		invalidate();
	}

	public int getNumberColor() {
		return numberTextColor;
	}

	public float getNumberSize() {
		return numberTextSize;
	}

	public float getLettersSize() {
		return lettersTextSize;
	}

	public float getAltLettersSize() {
		return lettersAltTextSize;
	}

	public int getNumberShadowColor() {
		return shadowColor;
	}

	public float getNumberShadowRadius() {
		return shadowRadius;
	}

	public float getNumberShadowDx() {
		return shadowDx;
	}

	public float getNumberShadowDy() {
		return shadowDy;
	}

	public int getLettersColor() {
		return lettersTextColor;
	}

	public int getAltLettersColor() {
		return lettersAltTextColor;
	}

	public int getBorderColorTop() {
		return borderTopColor;
	}

	public int getBorderColorBottom() {
		return borderBottomColor;
	}

	public int getBorderColorLeft() {
		return borderLeftColor;
	}

	public int getBorderColorRight() {
		return borderRightColor;
	}

	public void setNumberColor(int numberTextColor) {
		this.numberTextColor = numberTextColor;
		paintNumberText.setColor(this.numberTextColor);
		invalidate();
	}

	/**
	 * Measures "8" again because numberRect drives where the digit goes in both orientations.
	 */
	public void setNumberSize(float numberTextSize) {
		this.numberTextSize = numberTextSize;
		paintNumberText.setTextSize(this.numberTextSize);
		paintNumberText.getTextBounds("8", 0, 1, numberRect);
		invalidate();
	}

	/**
	 * Applies the size as given, without the 3sp reduction init uses when an alternate row exists.
	 */
	public void setLettersSize(float lettersTextSize) {
		this.lettersTextSize = lettersTextSize;
		paintLettersText.setTextSize(this.lettersTextSize);
		paintLettersText.getTextBounds("ABC", 0, 3, lettersRect);
		invalidate();
	}

	/**
	 * Only the Paint changes; landscape measures the alternate row at draw time.
	 */
	public void setAltLettersSize(float lettersAltTextSize) {
		this.lettersAltTextSize = lettersAltTextSize;
		paintAltLettersText.setTextSize(this.lettersAltTextSize);
		invalidate();
	}

	/**
	 * setShadowLayer takes all four values, so this and the three following setters pass the
	 * stored values along with the new one.
	 */
	public void setNumberShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
		paintNumberText.setShadowLayer(shadowRadius, shadowDx, shadowDy,
				this.shadowColor);
		invalidate();
	}

	public void setNumberShadowRadius(float val) {
		shadowRadius = val;
		paintNumberText.setShadowLayer(shadowRadius, shadowDx, shadowDy,
				shadowColor);
		invalidate();
	}

	public void setNumberShadowDx(float val) {
		shadowDx = val;
		paintNumberText.setShadowLayer(shadowRadius, shadowDx, shadowDy,
				shadowColor);
		invalidate();
	}

	public void setNumberShadowDy(float val) {
		shadowDy = val;
		paintNumberText.setShadowLayer(shadowRadius, shadowDx, shadowDy,
				shadowColor);
		invalidate();
	}

	public void setLettersColor(int lettersTextColor) {
		this.lettersTextColor = lettersTextColor;
		paintLettersText.setColor(this.lettersTextColor);
		invalidate();
	}

	public void setAltLettersColor(int lettersAltTextColor) {
		this.lettersAltTextColor = lettersAltTextColor;
		paintAltLettersText.setColor(this.lettersAltTextColor);
		invalidate();
	}

	/**
	 * Clearing background makes onDraw call drawBackground with the new top and bottom colors;
	 * this also drops a keyBackground given in XML.
	 */
	public void setBorderColor(int borderColorTop, int borderColorBottom,
			int borderColorLeft, int borderColorRight) {
		this.borderTopColor = borderColorTop;
		this.borderBottomColor = borderColorBottom;
		this.borderLeftColor = borderColorLeft;
		this.borderRightColor = borderColorRight;
		paintTop.setColor(borderTopColor);
		paintBottom.setColor(borderBottomColor);
		paintLeft.setColor(borderLeftColor);
		paintRight.setColor(borderRightColor);
		background = null;
		invalidate();
	}

	/**
	 * Only the built background uses this color, so it is cleared and rebuilt on the next draw.
	 */
	public void setBackgroundPressedColor(int color) {
		backgroundPressedColor = color;
		background = null;
		invalidate();
	}

	/**
	 * true rebuilds the background as a fixed pressed look, false returns to the touch-driven
	 * state list.
	 */
	public void setPressed2(boolean b) {
		isPressed2 = b;
		background = null;
		invalidate();
	}

}
