/*
 * Custom-drawn contact list row: it draws the photo (unless hidden by a setting), a starred
 * overlay, the name, a phone number with its type icon, and the last call's time, date and icon
 * aligned to the right. The match mode picks between a plain name and a spannable one with
 * highlights, and between the first number and the first number that has a highlighted match.
 * Paints and the starred drawable are static and shared by every row, rebuilt by init only on
 * first use or when the item height setting changes. A contact and a photo must be set before
 * drawing; onLayout fetches width-based coordinates and sizes the paints, and onDraw does the same
 * if it runs first.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.data.CallLogItem;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.utilities.BitmapCache;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.ThemeHelper;
import com.evletix.dialer.view.coordinates.DialerItemCoordinates;
import com.evletix.dialer.view.coordinates.OldDialerItemCoordinates;

public class OldDialerItem extends TextView {
	private static final String LOG_TAG = "DialerListItem";

	/**
	 * Shared by all rows, so the text sizes set in calculateDrawingData by one row apply to every
	 * row.
	 */
	private static TextPaint sNamePaint;
	private static TextPaint sCallTimePaint;
	private static TextPaint sCallDatePaint;
	private static TextPaint sPhonePaint;

	private boolean mUpdatePhoto = false;

	private Contact mContact;
	private CallLogItem mCall;

	private Layout mLayout;

	/**
	 * Measured text widths, used to right-align the call time and date against callTimeRight and
	 * callDateRight.
	 */
	private float mDateWidth;
	private float mTimeWidth;

	private Bitmap mCallIcon;

	private static boolean sInit = false;
	/**
	 * The "contactItemHeight" setting the statics were last built for; a different value forces
	 * init to rebuild them.
	 */
	private static int sItemSize = 0;
	private static int sItemHeight;
	private int mViewWidth, mViewHeight;
	private Bitmap mPhoto;

	private static NinePatchDrawable sStarredIndicator;
	private BitmapFactory.Options mIconOptions;

	private OldDialerItemCoordinates mCoordinates;

	public OldDialerItem(Context context) {
		super(context);

		init(context);
	}

	public OldDialerItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public OldDialerItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * Rebuilds the shared paints and the drawable when none are built yet or the height setting
	 * changed, for example from 72 to 96. Colours come from the theme helper when it exists,
	 * otherwise from app resources. The name uses its own colour, while time, date and phone share
	 * contact_time_color.
	 */
	private void init(Context context) {
		int itemSize = SettingsManager.getInt(context,
				"contactItemHeight");

		if (!sInit || sItemSize != itemSize) {
			sItemSize = itemSize;

			Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/"
							+ SettingsManager.getString(getContext(),
									"contactFont"));
			ThemeHelper themeHelper = ThemeHelper.getThemeResources(context);

			sNamePaint = new TextPaint();
			sNamePaint.setTypeface(tf);
			sNamePaint.setStyle(Paint.Style.FILL);
			sNamePaint
					.setColor(themeHelper != null ? themeHelper
							.getColor(R.color.contact_name_color) : getResources()
							.getColor(R.color.contact_name_color));
			sNamePaint.setAntiAlias(true);

			sCallTimePaint = new TextPaint();
			sCallTimePaint.setTypeface(tf);
			sCallTimePaint
					.setColor(themeHelper != null ? themeHelper
							.getColor(R.color.contact_time_color) : getResources()
							.getColor(R.color.contact_time_color));
			sCallTimePaint.setAntiAlias(true);

			sCallDatePaint = new TextPaint();
			sCallDatePaint.setTypeface(tf);
			sCallDatePaint
					.setColor(themeHelper != null ? themeHelper
							.getColor(R.color.contact_time_color) : getResources()
							.getColor(R.color.contact_time_color));
			sCallDatePaint.setAntiAlias(true);

			sPhonePaint = new TextPaint();
			sPhonePaint.setTypeface(tf);
			sPhonePaint.setAntiAlias(true);
			sPhonePaint
					.setColor(themeHelper != null ? themeHelper
							.getColor(R.color.contact_time_color) : getResources()
							.getColor(R.color.contact_time_color));

			// Default row height, used by measureHeight and as the square size of resource photos.
			sItemHeight = DialerItemCoordinates.getHeight(context);

			sStarredIndicator = (NinePatchDrawable) (themeHelper != null
					? themeHelper.getDrawable(R.drawable.starred_contact_indicator)
					: getResources().getDrawable(R.drawable.starred_contact_indicator));

			sInit = true;
		}
	}

	/**
	 * Drops the paints and clears the flag, so the next init, or setContact seeing a null paint,
	 * rebuilds them. The starred drawable and item size are kept until that rebuild.
	 */
	public static void clearCache() {
		sInit = false;
		sNamePaint = null;
		sCallTimePaint = null;
		sCallDatePaint = null;
		sPhonePaint = null;
	}

	/**
	 * Stores the contact and copies its last call, if any, then formats and measures the call's
	 * display time and date. These widths use whatever text size the shared paints have now and
	 * are measured again in calculateDrawingData once the sizes are set.
	 */
	public void setContact(Contact contact) {
		if (sCallTimePaint == null) {
			init(getContext());
		}

		mContact = contact;
		mCall = null;

		if (mContact.getLastCall() != null) {
			mCall = new CallLogItem(mContact.getLastCall());
			mCall.setupDisplayDateTime(getContext());
			mTimeWidth = sCallTimePaint.measureText(mCall.getDisplayTime());
			// A null display date would be needed by measureText here and by drawText later, so it
			// fails now with the call's values in the message.
			if (mCall.getDisplayDate() == null) {
				throw new NullPointerException(String.format(
						"NullPointerException (%s, %s, %d, %d)",
						mCall.getDisplayDate(), mCall.getDisplayTime(),
						mCall.getDate(), System.currentTimeMillis()));
			}
			mDateWidth = sCallDatePaint.measureText(mCall.getDisplayDate());
		}
	}

	public void setPhoto(Bitmap icon) {
		mPhoto = icon;
	}

	/**
	 * Decodes the resource and scales it, without filtering, to a square of sItemHeight on each
	 * side.
	 */
	public void setPhoto(int iconRes) {
		Bitmap b = BitmapFactory.decodeResource(getResources(), iconRes);
		mPhoto = Bitmap.createScaledBitmap(b, sItemHeight, sItemHeight, false);
	}

	/**
	 * Dimensions are cached: a zero width spec (UNSPECIFIED with size 0) reuses the previous size
	 * once a width is known, instead of measuring again.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (widthMeasureSpec != 0 || mViewWidth == 0) {
			mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
			mViewHeight = measureHeight(heightMeasureSpec);
		}
		setMeasuredDimension(mViewWidth, mViewHeight);
	}

	/**
	 * EXACTLY returns the given size; otherwise the shared row height, capped under AT_MOST. With
	 * a row height of 80, AT_MOST 60 gives 60 and UNSPECIFIED gives 80.
	 */
	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		int result;
		if (mode == MeasureSpec.EXACTLY)
			result = size;
		else {
			result = sItemHeight;

			if (mode == MeasureSpec.AT_MOST)
				result = Math.min(result, size);
		}
		return result;
	}

	/**
	 * Coordinates depend on the measured width, so they are fetched again on every layout.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		mCoordinates = OldDialerItemCoordinates.getCoords(this.getContext(),
				mViewWidth);
		calculateDrawingData();

	}

	/**
	 * Also re-measures the call text after the shared paints get their sizes, since setContact may
	 * have measured with other sizes.
	 */
	private void calculateDrawingData() {
		// Setting text paints
		sNamePaint.setTextSize(mCoordinates.nameFontSize);
		sCallTimePaint.setTextSize(mCoordinates.callTimeFontSize);
		sCallDatePaint.setTextSize(mCoordinates.callDateFontSize);
		sPhonePaint.setTextSize(mCoordinates.phoneFontSize);

		mIconOptions = new BitmapFactory.Options();
		mIconOptions.outWidth = mCoordinates.callIconWidth;
		mIconOptions.outHeight = mCoordinates.callIconHeight;

		if (mCall != null) {
			mTimeWidth = sCallTimePaint.measureText(mCall.getDisplayTime());
			mDateWidth = sCallDatePaint.measureText(mCall.getDisplayDate());
		}

		TextView tv = new TextView(getContext());
		tv.setText(mContact.toString());
		tv.setMaxLines(1);
		tv.setLayoutParams(new android.view.ViewGroup.LayoutParams(
				mCoordinates.nameWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.requestLayout();
		tv.invalidate();

		mLayout = tv.getLayout();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Covers a draw that happens before onLayout has built the coordinates.
		if (mCoordinates == null) {
			mCoordinates = OldDialerItemCoordinates.getCoords(this.getContext(),
					mViewWidth);
			calculateDrawingData();
		}

		// mPhoto must have been set through setPhoto or updatePhoto before this draw.
		if (!SettingsManager.getBoolean(getContext(), "hideContactPhotos")) {
			/*
			 * Contact photo
			 */
			canvas.drawBitmap(mPhoto, mCoordinates.photoX, mCoordinates.photoY, null);
		}

		if (mContact.isFavorite()) {
			// The indicator is stretched over a square as tall as the row, from the top-left
			// corner.
			sStarredIndicator.setBounds(0, 0, mViewHeight, mViewHeight);
			sStarredIndicator.draw(canvas);
		}


		int yPos;

		// yPos is a text baseline for drawText in the plain-name cases.
		if (mContact.getLookupKey() != null) {
			yPos = mCoordinates.nameY - mCoordinates.nameAscent;
		}
		else {
			// without a lookup key the name is centered vertically
			yPos = (mViewHeight - mCoordinates.nameAscent) / 2;
		}

		int nameWidth;
		// The test uses the contact's last call rather than mCall; setContact sets mCall from the
		// same value.
		if (mContact.getLastCall() != null) {
			// name takes additional place for call date/time
			nameWidth = mCoordinates.nameWidth;
		}
		else {
			nameWidth = mCoordinates.nameWidthNoCall;
		}


		// Match mode decides whether the name carries highlight spans and which phone number is
		// shown.
		switch (mContact.getMatchMode()) {
			// Needs at least one phone number, because get(0) is read before any check. The number
			// line is only drawn for contacts with a lookup key.
			case Contact.MATCH_NONE: {
				/*
				 * Contact name Get first phone number
				 */
				PhoneNumber phoneNumber = mContact.getPhoneNumbers().get(0);
				CharSequence txt = TextUtils.ellipsize(mContact.toString(), // name
						sNamePaint, nameWidth, TextUtils.TruncateAt.END);
				canvas.drawText((String) txt, mCoordinates.nameX, yPos, sNamePaint);

				/*
				 * Phone number
				 */
				if (phoneNumber != null && mContact.getLookupKey() != null) {
					canvas.drawText(
							phoneNumber.toString(),
							mCoordinates.phoneX,
							mCoordinates.phoneY
									- mCoordinates.phoneAscent, sPhonePaint);
					Bitmap b = BitmapCache.getIcon(
							phoneNumber.getSmallIconRes(),
							mCoordinates.phoneIconWidth,
							mCoordinates.phoneIconHeight);
					canvas.drawBitmap(
							b,
							mCoordinates.phoneIconX,
							mCoordinates.phoneIconY,
							null);

				}

				break;
			}
			// StaticLayout draws the spannable name so its highlight spans render; ellipsizing to
			// nameWidth first keeps it within the width.
			case Contact.MATCH_NAME:
			case Contact.MATCH_NICKNAME:
			case Contact.MATCH_ORGANIZATION:
			case Contact.MATCH_NOTES: {
				canvas.save();

				// StaticLayout draws from its top edge, not a baseline, so the origin moves to
				// nameY, or without a lookup key to the centred baseline shifted by nameAscent.
				if (mContact.getLookupKey() == null) {
					canvas.translate(mCoordinates.nameX, yPos
							+ mCoordinates.nameAscent);
				}
				else {
					canvas.translate(mCoordinates.nameX, mCoordinates.nameY);
				}
				CharSequence txt = mContact.getSpannableString();

				txt = TextUtils.ellipsize(
						txt,
						sNamePaint,
						nameWidth,
						TextUtils.TruncateAt.END);

				StaticLayout l = new StaticLayout(txt, 0, txt.length(),
						sNamePaint, nameWidth,
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
				l.draw(canvas);

				canvas.restore();

				/*
				 * Get first phone number
				 */
				PhoneNumber phoneNumber = mContact.getPhoneNumbers().get(0);

				if (phoneNumber != null && mContact.getLookupKey() != null) {
					canvas.drawText(phoneNumber.toString(), mCoordinates.phoneX,
							mCoordinates.phoneY
									- mCoordinates.phoneAscent, sPhonePaint);
					Bitmap b = BitmapCache.getIcon(phoneNumber.getSmallIconRes(),
							mCoordinates.phoneIconWidth, mCoordinates.phoneIconHeight);
					canvas.drawBitmap(b, mCoordinates.phoneIconX,
							mCoordinates.phoneIconY, null);
				}

				break;
			}
			// The name is plain here; the number drawn is the first one whose spannable string
			// exists, with no lookup-key check. The inner break stops after one number, and if no
			// number matches, no number is drawn.
			case Contact.MATCH_PHONE_NUMBER: {
				CharSequence txt = TextUtils.ellipsize(mContact.toString(), sNamePaint,
						nameWidth, TextUtils.TruncateAt.END);
				canvas.drawText((String) txt, mCoordinates.nameX, yPos, sNamePaint);

				// draw the first phone number that has a highlighted match
				for (PhoneNumber n : mContact.getPhoneNumbers()) {
					if (n.getSpannableString() != null) {
						canvas.save();
						canvas.translate(mCoordinates.phoneX, mCoordinates.phoneY);
						StaticLayout layout = new StaticLayout(n.getSpannableString(),
								sPhonePaint, mCoordinates.phoneWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0,
								false);
						layout.draw(canvas);
						canvas.restore();

						Bitmap b = BitmapCache.getIcon(n.getSmallIconRes(),
								mCoordinates.phoneIconWidth, mCoordinates.phoneIconHeight);
						canvas.drawBitmap(b, mCoordinates.phoneIconX, mCoordinates.phoneIconY,
								null);
						break;
					}
				}

				break;
			}
		}

		// Time and date end at their right edges: with callTimeRight 300 and a measured width 42,
		// the time starts at x 258. The date baseline is its top plus its height minus its
		// descent. The call icon is drawn at its cached size, not scaled.
		if (mCall != null) {
			canvas.drawText(mCall.getDisplayTime(),
					mCoordinates.callTimeRight
							- mTimeWidth,
					mCoordinates.callTimeY
							- mCoordinates.callTimeAscent, sCallTimePaint);
			canvas.drawText(mCall.getDisplayDate(),
					mCoordinates.callDateRight
							- mDateWidth,
					mCoordinates.callDateY
							+ mCoordinates.callDateHeight
							- mCoordinates.callDateDescent, sCallDatePaint);

			Bitmap b = BitmapCache.getIcon(mCall.getIconRes());
			canvas.drawBitmap(b, mCoordinates.callIconX, mCoordinates.callIconY,
					null);
		}
	}

	/**
	 * Unlike setPhoto, this invalidates the view, so a photo that arrives after the row was drawn
	 * shows without another layout.
	 */
	public void updatePhoto(Bitmap photo) {
		mPhoto = photo;
		invalidate();
	}
}
