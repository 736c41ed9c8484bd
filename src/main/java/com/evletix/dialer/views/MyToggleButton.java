/*
 * Draws a toggle button for list rows: a plain pressed/unpressed background, a colored strip along
 * the top while checked, and a small icon chosen by an integer type. init reads the colors and the
 * type, and picks the icon through setDrawable. onMeasure stores the sizes from the spec and
 * computes where the icon goes. onDraw builds the background if needed, then draws the background,
 * the strip and the icon in that order. drawableStateChanged passes the pressed state to the
 * state-list background.
 */
package com.evletix.dialer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ToggleButton;

import com.evletix.dialer.R;
import com.evletix.dialer.drawables.IncomingDrawable;
import com.evletix.dialer.drawables.MissedDrawable;
import com.evletix.dialer.drawables.OutgoingDrawable;
import com.evletix.dialer.drawables.OutgoingMissedDrawable;

/**
 * Custom button for numbers list
 * 
 */
public class MyToggleButton extends ToggleButton {

	private int backgroundColor = 0;
	private int backgroundPressedColor = 0;
	private int selectedColor = 0;
	private int width;
	private int height;
	private Drawable background = null;
	private Drawable iconDrawable = null;
	private Paint selectedPaint = null;
	private int type;
	private int iconLeft;
	private int iconTop;
	/**
	 * Size in dp of the square icon; getDipInt converts it to pixels for the bounds and centering.
	 */
	protected static final int ICON_SIZE = 14;

	public MyToggleButton(Context context) {
		super(context);
		init(null);
	}

	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MyToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Reads the colors and icon type from XML.
	 */
	private void init(AttributeSet attrs) {
		TypedArray styles = getContext().obtainStyledAttributes(attrs,
				R.styleable.MyToggleButton);
		backgroundColor = styles.getColor(R.styleable.MyToggleButton_backgroundColor, 0);
		backgroundPressedColor = styles.getColor(R.styleable.MyToggleButton_backgroundPressedColor, 0);
		selectedColor = styles.getColor(R.styleable.MyToggleButton_selectedColor, 0);
		// The default -1 matches no case in setDrawable, so no icon is created and onDraw skips
		// it.
		type = styles.getColor(R.styleable.MyToggleButton_type, -1);
		selectedPaint = new Paint();
		selectedPaint.setColor(selectedColor);
		selectedPaint.setAntiAlias(true);
		setDrawable(type);
		styles.recycle();
	}

	/**
	 * The background colors are used only here, and this runs while background is null: on the
	 * first draw and after setColors.
	 */
	private void drawBackground() {
		if (background != null)
			background = null;
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(backgroundPressedColor));
		sld.addState(new int[] { -android.R.attr.state_pressed },
				new ColorDrawable(backgroundColor));
		sld.setBounds(0, 0, width, height);
		background = sld;
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		// Centers the icon horizontally, and vertically within the area below the 5dp checked
		// strip. With height 48, an icon of 14 and a strip of 5 at density 1, iconTop = (48 - 14 -
		// 5) / 2 + 5 = 14 + 5 = 19.
		iconLeft = (width - this.getDipInt(ICON_SIZE)) / 2;
		iconTop = (height - this.getDipInt(ICON_SIZE) - this.getDipInt(5)) / 2
				+ this.getDipInt(5);
		if (background != null)
			background.setBounds(0, 0, width, height);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas cnv) {
		if (background == null) {
			drawBackground();
		}
		background.draw(cnv);
		// Uses the same 5dp height that onMeasure reserves above the icon.
		if (this.isChecked())
			cnv.drawRect(0, 0, width, this.getDipInt(5), selectedPaint);
		// The icon's bounds start at 0,0, so translating the canvas puts it at the offsets from
		// onMeasure; this is the last drawing step here.
		cnv.translate(iconLeft, iconTop);
		if (iconDrawable != null) {
			iconDrawable.draw(cnv);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		final Drawable d = background;
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
		invalidate();
	}

	/**
	 * Types 1 to 4 choose the outgoing, outgoing-missed, incoming and missed icon classes, each
	 * built with 2dp and sized ICON_SIZE dp square. Any other value leaves iconDrawable as it was.
	 */
	public void setDrawable(int type) {
		switch (type) {
		case 1:
			iconDrawable = new OutgoingDrawable(this.getDipInt(2));
			iconDrawable.setBounds(0, 0, this.getDipInt(ICON_SIZE),
					this.getDipInt(ICON_SIZE));
			break;
		case 2:
			iconDrawable = new OutgoingMissedDrawable(this.getDipInt(2));
			iconDrawable.setBounds(0, 0, this.getDipInt(ICON_SIZE),
					this.getDipInt(ICON_SIZE));
			break;
		case 3:
			iconDrawable = new IncomingDrawable(this.getDipInt(2));
			iconDrawable.setBounds(0, 0, this.getDipInt(ICON_SIZE),
					this.getDipInt(ICON_SIZE));
			break;
		case 4:
			iconDrawable = new MissedDrawable(this.getDipInt(2));
			iconDrawable.setBounds(0, 0, this.getDipInt(ICON_SIZE),
					this.getDipInt(ICON_SIZE));
			break;
		}

	}

	/**
	 * Converts dp to pixels with the screen metrics and truncates: at density 1.5, 14dp gives 21
	 * and 5dp gives 7 (7.5 cut down).
	 */
	private int getDipInt(int val) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				val, getContext().getResources().getDisplayMetrics());
	}

	public void setColors(int backgroundColor, int backgroundPressedColor,
			int selectedColor) {
		this.backgroundColor = backgroundColor;
		// OR-ing sets the alpha byte to full, so the pressed color is always opaque: 0x00336699
		// becomes 0xFF336699. The other two colors are kept as given.
		this.backgroundPressedColor = 0xFF000000 | backgroundPressedColor;
		this.selectedColor = selectedColor;
		selectedPaint.setColor(this.selectedColor);
		// onDraw builds the background again with these colors.
		background = null;
	}
}
