/*
 * Draws one row of a contact list by hand on a Canvas: an optional photo and favorite star, the
 * contact name and one phone number with the search match highlighted, and the last call's day,
 * time, colored bar and direction icon. Callers hand in data through setContact and setImageBitmap
 * and tune the look with the setters; onMeasure fixes the height and the text widths that onDraw
 * then uses. The row can also be dragged sideways: move shifts the content and reveals an action
 * icon under it, and animuj eases the row back to rest through a Handler loop that runs on the
 * view's thread.
 */
package com.evletix.dialer.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.evletix.dialer.R;
import com.evletix.dialer.classes.Contact;
import com.evletix.dialer.classes.PhoneNumber;
import com.evletix.dialer.drawables.IncomingDrawable;
import com.evletix.dialer.drawables.MissedDrawable;
import com.evletix.dialer.drawables.OutgoingDrawable;
import com.evletix.dialer.drawables.OutgoingMissedDrawable;

public class ContactView extends View {
	private Paint paintRight;
	private Paint paintLeft;
	private Bitmap star = null;
	private Drawable callIcon;
	private boolean swipeRight = true;
	private boolean swipeLeft = true;
	/**
	 * Action codes for the two swipe directions; getSwipeIcons maps each code to the icon shown
	 * under the dragged row.
	 */
	protected static final int SWIPE_DO_NOTHING = 5;
	protected static final int SWIPE_CALL_HISTORY = 4;
	protected static final int SWIPE_TOGGLE_PHONE = 3;
	protected static final int SWIPE_TEXT_CONTACT = 2;
	protected static final int SWIPE_CALL_CONTACT = 1;
	protected static final int SWIPE_SHOW_CONTACT = 0;
	private Paint paintPhoto = new Paint();
	private Paint paintSwipeIcon = new Paint();
	private Paint paintCallType = new Paint();
	private Drawable backgroundDrawable = null;

	/**
	 * Colors read from the styled attributes in init(AttributeSet, int); each one is 0 when its
	 * attribute is missing.
	 */
	private int nameColor = 0;
	private int numberColor = 0;
	private int dateColor = 0;
	private int backgroundColor = 0;
	private int backgroundSelectedColor = 0;

	private ForegroundColorSpan span = null;
	private String contactName = "contact name";

	/**
	 * Bounds of "ABC" in each text paint; their heights serve as the line height when placing
	 * baselines and the date and time.
	 */
	private Rect contactNameRect;
	private Rect numberRect;
	private int requiredHeight = 55;

	private TextPaint paintContactName;
	private TextPaint paintNumber;
	private Paint paintDate;

	private float nameX = 0;
	private float nameY = 0;
	private float numX = 0;
	private float numY = 0;
	private float offset = 5; // vertical adjustment applied when drawing text through a StaticLayout
	private RectF rectPhoto;
	private int height;
	private int width;
	private Contact contact;
	private String mobile = null;
	private String home = null;
	private String work = null;
	private String other = null;
	private Bitmap bmp = null;
	private RectF rectCallType;
	private boolean hideContactIcon = false;
	private RectF rectStar;
	private boolean showBar = true;
	/**
	 * Widest text widths allowed for the name (cWidth) and number (nWidth), set from the view
	 * width in onMeasure.
	 */
	private int cWidth;
	private int nWidth;
	/**
	 * Measured widths of the current contact's name and of its widest number, filled by
	 * setContact.
	 */
	private int cNameWidth;
	private int cNumWidth;
	private boolean contactWithCallLog = true;
	private boolean isSelected = false;

	/**
	 * Current sideways displacement of the row in pixels: positive when dragged right, negative
	 * when dragged left, 0 at rest.
	 */
	private float mOffset = 0;
	private Bitmap mLeftIcon = null;
	private Bitmap mRightIcon = null;
	private boolean mIsMoving = false;
	private long mLastTick = 0;
	/**
	 * Milliseconds the return animation takes to cover the whole starting offset.
	 */
	private long mAnimationSpeed = 500;
	/**
	 * Offset at the moment animuj started the return; both the step size and the easing in onDraw
	 * are measured against it.
	 */
	private float mStartOffset = 0;
	private boolean mAnimating = false;
	private Handler mAnimationHandler = new Handler();
	private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	protected final static int DELAY = 5;
	/**
	 * One animation frame: moves mOffset toward zero by a linear step, stops once it reaches zero,
	 * and posts itself again every 30 ms while mAnimating is true.
	 */
	private Runnable mAnimationStep = new Runnable() {
		public void run() {
			if (mAnimating) {
				// Get time elapsed and calculate the offset to move this cycle
				long currentTick = System.currentTimeMillis();
				// The step scales elapsed time to the starting distance, so the whole trip takes
				// mAnimationSpeed ms; e.g. a start of 300 px and 30 ms elapsed give 30 * 300 / 500
				// = 18 px.
				float timeElapsed = (currentTick - mLastTick) * Math.abs(mStartOffset) / mAnimationSpeed;

				// Only animate if there is a step to make
				if (timeElapsed > 0) {
					if (mOffset > 0) {
						mOffset -= timeElapsed;
					} else {
						mOffset += timeElapsed;
					}

					// When what is left is smaller than one step, snap to zero rather than
					// overshoot past the resting position.
					if (Math.abs(mOffset) < timeElapsed) {
						mOffset = 0;
						mAnimating = false;
					}

					mLastTick = System.currentTimeMillis();

					invalidate();
				}

				if (mAnimating) {
					mAnimationHandler.postDelayed(mAnimationStep, 30);
				}
			}

		}
	};
	/**
	 * The right action sets the icon revealed on the left (dragging right) and the left action the
	 * icon revealed on the right.
	 */
	private int swipeRightListAction = SWIPE_CALL_HISTORY;
	private int swipeLeftListAction = SWIPE_TEXT_CONTACT;

	public ContactView(Context context) {
		super(context);
		init(null, R.style.contact_view_ics);
	}

	public ContactView(Context context, int defStyle) {
		super(context);
		init(null, defStyle);
	}

	public ContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, R.style.contact_view_ics);
	}

	public ContactView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Reads the colors from the styled attributes before init() runs, because init() copies them
	 * into the paints and the background drawable.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ContactView, R.style.contact_view_ics, defStyle);

		backgroundColor = a.getColor(R.styleable.ContactView_backgroundColor, 0);
		backgroundSelectedColor = a.getColor(R.styleable.ContactView_backgroundSelectedColor, 0);

		nameColor = a.getColor(R.styleable.ContactView_nameColor, 0);
		numberColor = a.getColor(R.styleable.ContactView_numberColor, 0);
		dateColor = a.getColor(R.styleable.ContactView_dateColor, 0);
		
		// The TypedArray has to be recycled once its values are copied out.
		a.recycle();
		
		init();
	}

	/**
	 * Builds the paints, the fixed geometry in density-independent pixels and the localized labels
	 * used as number prefixes.
	 */
	private void init() {
		mobile = getContext().getString(R.string.mobile);
		home = getContext().getString(R.string.home);
		work = getContext().getString(R.string.work);
		other = getContext().getString(R.string.other);

		// INFO: create paintings
		paintContactName = new TextPaint();
		paintContactName.setColor(nameColor);
		paintContactName.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getContext().getResources()
				.getDisplayMetrics()));
		paintContactName.setAntiAlias(true);

		paintNumber = new TextPaint();
		paintNumber.setColor(numberColor);
		paintNumber.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getContext().getResources()
				.getDisplayMetrics()));
		paintNumber.setAntiAlias(true);

		paintDate = new Paint();
		paintDate.setColor(dateColor);
		paintDate.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getContext().getResources()
				.getDisplayMetrics()));
		paintDate.setAntiAlias(true);
		paintDate.setTextAlign(Paint.Align.RIGHT);

		contactNameRect = new Rect();
		numberRect = new Rect();

		// Only the height of these bounds is used later, as the text height for placing lines.
		paintContactName.getTextBounds("ABC", 0, 3, contactNameRect);
		paintNumber.getTextBounds("ABC", 0, 3, numberRect);

		// INFO: rectangles for call type
		rectCallType = new RectF(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources()
				.getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getContext().getResources()
				.getDisplayMetrics()));

		// INFO: rectangles for photo
		rectPhoto = new RectF(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getContext().getResources()
				.getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources()
				.getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57,
				getContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
				getContext().getResources().getDisplayMetrics()));
		rectStar = new RectF(getDip(60), getDip(10), getDip(75), getDip(25));

		requiredHeight = (int) getDip(55);

		nameX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getContext().getResources().getDisplayMetrics());
		nameY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());

		numX = nameX;
		numY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics());

		offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());

		// Gives backgroundDrawable a value before the first draw; its bounds are set again once
		// onMeasure knows the size.
		setBackgroundColor(backgroundColor, backgroundSelectedColor);

		paintLeft = new Paint();
		paintLeft.setColor(0xFF00FF00);
		paintLeft.setAntiAlias(true);

		paintRight = new Paint();
		paintRight.setColor(0xFF0000FF);
		paintRight.setAntiAlias(true);
	}

	/**
	 * Takes the width the parent offers but always uses requiredHeight (55 dp) as the height,
	 * whatever the height spec asks for.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = requiredHeight;
		if (backgroundDrawable != null)
			backgroundDrawable.setBounds(0, 0, width, height);

		// Keeps room on the right for the date and time; e.g. at density 3 with width 1080 and
		// nameX 180, cWidth = 1080 - 180 - 150 = 750.
		cWidth = width - (int) nameX - getDipInt(50);
		nWidth = width - (int) numX - getDipInt(40);

		setMeasuredDimension(width, height);
	}

	/**
	 * Draws in a fixed order: background, the revealed swipe icon, then everything else shifted by
	 * the drag offset. setContact must have been called first, since contact is read without a
	 * null check.
	 */
	@Override
	protected void onDraw(Canvas cnv) {
		if (backgroundDrawable != null) {
			backgroundDrawable.draw(cnv);
		} else {
			setBackgroundColor(backgroundColor, backgroundSelectedColor);
			backgroundDrawable.draw(cnv);
		}

		float offsetAnim;
		// During the return the eased position is offsetAnim = start - start * f(1 - |mOffset /
		// start|); f(0) = 0 gives the start and f(1) = 1 gives 0, so a 300 px start halfway
		// through gives 150 px.
		if (mAnimating) {
			float div = mOffset / mStartOffset;
			offsetAnim = mStartOffset - mStartOffset * mInterpolator.getInterpolation(1 - Math.abs(div));
		} else {
			offsetAnim = mOffset;
		}

		cnv.save();
		// The icon is clipped to the strip the row has uncovered; mLeftIcon and mRightIcon are
		// only loaded by getSwipeIcons, which move calls before it sets mOffset.
		if (mOffset > 0) {
			cnv.clipRect(0, 0, offsetAnim, height);
			cnv.drawBitmap(mLeftIcon, 5, 5, paintSwipeIcon);
		} else if (mOffset < 0) {
			cnv.clipRect(width + offsetAnim, 0, width, height);
			cnv.drawBitmap(mRightIcon, width - getDip(45), 5, paintSwipeIcon);
		}
		cnv.restore();

		// From here on everything is drawn shifted by the drag, so the row content slides over the
		// icon.
		cnv.translate(offsetAnim, 0);

		if (contact.favorite == 1 && (star != null) && !star.isRecycled()) {
			cnv.drawBitmap(star, rectStar.left, rectStar.top, paintPhoto);
		}

		// With a name match, early matches truncate the end and later ones (from index 20)
		// truncate the start, so the highlighted part stays visible.
		if (contact.matchStart > -1 && contact.matchEnd > -1) {
			SpannableString str = new SpannableString(TextUtils.ellipsize(contact.name, paintContactName, getMin(cNameWidth, cWidth),
					contact.matchStart < 20 ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.START));

			int offsetMatch = 0;
			if (contact.matchStart >= 20) {
				// Characters lost at the front shift the match indices; e.g. a 30-char name cut to
				// 22 gives 8, so a match from 25 to 27 is spanned from 17 to 20.
				offsetMatch = contact.name.length() - str.length();
			}

			int start = getMin((contact.matchStart - offsetMatch), str.length());
			// matchEnd is inclusive and the span end exclusive, hence the +1; both ends are
			// clamped to the ellipsized length.
			int end = getMin((contact.matchEnd + 1 - offsetMatch), str.length());

			try {
				str.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			// A StaticLayout is needed to draw a styled span; its top-left origin is raised by
			// offset to line up with the baseline used by drawText below.
			StaticLayout sl = new StaticLayout(str, paintContactName, getMin(cNameWidth, cWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			cnv.save();
			cnv.translate(nameX, nameY - offset);
			sl.draw(cnv);
			cnv.restore();
		} else {
			CharSequence text = TextUtils.ellipsize(contact.name, paintContactName, getMin(cNameWidth, cWidth), TextUtils.TruncateAt.END);
			cnv.drawText(text, 0, text.length(), nameX, nameY + (float) contactNameRect.height(), paintContactName);
		}

		/**
		 * INFO: Draw the first phone number that matched the query, otherwise
		 * the current one
		 */
		String phoneNum;
		PhoneNumber tmpNum;
		boolean match = false;
		int type;

		// Shows the first number that matched the query with its match highlighted; the loop stops
		// at the first such number.
		for (int i = 0, l = contact.phoneNumbers.size(); i < l; i++) {
			tmpNum = contact.phoneNumbers.get(i);
			if (tmpNum.matchStart > -1 && tmpNum.matchEnd > -1) {
				phoneNum = tmpNum.number;
				type = tmpNum.type;
				if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
					phoneNum = home + ": " + phoneNum;
				} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
					phoneNum = mobile + ": " + phoneNum;
				} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
					phoneNum = work + ": " + phoneNum;
				} else {
					phoneNum = other + ": " + phoneNum;
				}

				SpannableString str = new SpannableString(phoneNum);

				// The match indices are shifted by three, and the end by one more because matchEnd
				// is inclusive while the span end is exclusive.
				str.setSpan(span, tmpNum.matchStart + 3, tmpNum.matchEnd + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				match = true;

				StaticLayout sl = new StaticLayout(str, paintNumber, getMin((int) paintNumber.measureText(phoneNum), nWidth),
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				cnv.save();
				cnv.translate(numX, numY - offset + contactNameRect.height());
				sl.draw(cnv);
				cnv.restore();

				break;
			}
		}

		if (!match) {
			// Without a match the number at contact.currentNumber is drawn, so that index must be
			// valid within phoneNumbers.
			tmpNum = contact.phoneNumbers.get(contact.currentNumber);
			phoneNum = tmpNum.number;
			type = tmpNum.type;
			if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
				phoneNum = home + ": " + phoneNum;
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
				phoneNum = mobile + ": " + phoneNum;
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
				phoneNum = work + ": " + phoneNum;
			} else {
				phoneNum = other + ": " + phoneNum;
			}

			cnv.drawText(phoneNum, numX, numY + (float) contactNameRect.height() + (float) numberRect.height(), paintNumber);
		}

		if (!hideContactIcon && bmp != null && !bmp.isRecycled()) {
			cnv.drawBitmap(bmp, null, rectPhoto, paintPhoto);
		}

		// The day sits on the number's line and the time on the name's line, both right-aligned
		// through paintDate's RIGHT alignment.
		if (contact.lastCall != null && contactWithCallLog) {
			cnv.drawText(contact.lastCall.dayHuman, (float) width - getDip(5), numY + contactNameRect.height() + numberRect.height(),
					paintDate);
			cnv.drawText(contact.lastCall.timeHuman, (float) width - getDip(20), nameY + contactNameRect.height(), paintDate);

			if (showBar) {
				if (contact.lastCall.type == CallLog.Calls.INCOMING_TYPE) {
					paintCallType.setColor(0xFF0099CC);
					cnv.drawRect(rectCallType, paintCallType);
				} else if (contact.lastCall.type == CallLog.Calls.OUTGOING_TYPE) {
					// An outgoing call with zero duration gets its own bar color, apart from
					// outgoing calls that lasted.
					if (contact.lastCall.duration == 0) {
						paintCallType.setColor(0xFFFF8800);
					} else {
						paintCallType.setColor(0xFF669900);
					}
					cnv.drawRect(rectCallType, paintCallType);
				} else if (contact.lastCall.type == CallLog.Calls.MISSED_TYPE) {			
					paintCallType.setColor(0xFFCC0000);
					cnv.drawRect(rectCallType, paintCallType);
				} 
			}

			// Moves the origin so the call icon, bounded to a 10 dp square in setContact, sits 15
			// dp from the right edge near the name line.
			cnv.translate(width - getDip(15), (nameY + contactNameRect.height()) - getDip(10));
			if (callIcon != null) {
				callIcon.draw(cnv);
			}
		}
	}

	/**
	 * Leaves the background's pressed or selected state alone while the row is dragged or
	 * animating, so the highlight color does not flash during a swipe.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable d = backgroundDrawable;

		if (d != null && d.isStateful() && !mIsMoving && !mAnimating) {
			d.setState(getDrawableState());
		}
		invalidate();
	}

	public void setContactName(String name) {
		contactName = name;
	}

	/**
	 * Caches text widths and layout for a new contact and picks the call-type icon; call it before
	 * setHideContactPhoto, because it resets nameX.
	 */
	public void setContact(Contact tmp) {
		contact = tmp;

		cNameWidth = (int) paintContactName.measureText(contact.name);
		for (PhoneNumber tmpNum : contact.phoneNumbers) {
			// Measured with a three-character "M: " prefix and keeps the widest of the contact's
			// numbers.
			cNumWidth = getMax(cNumWidth, (int) paintNumber.measureText("M: " + tmpNum.number));
		}

		if (contact.favorite == 1) {
			if (star == null) {
				getStar();
			}

			// A favorite's name starts at 80 dp instead of 60 so the star, drawn from 60 to 75 dp,
			// fits in front of it.
			nameX = getDip(80);
		} else {
			nameX = getDip(60);
		}

		// Recomputed because nameX changed; it uses the width saved by the last onMeasure.
		cWidth = width - (int) nameX - getDipInt(50);

		if (contact.lastCall != null) {
			if (contact.lastCall.type == CallLog.Calls.INCOMING_TYPE) {
				callIcon = new IncomingDrawable(getDipInt(2));
			} else if (contact.lastCall.type == CallLog.Calls.OUTGOING_TYPE) {
				if (contact.lastCall.duration == 0) {
					callIcon = new OutgoingMissedDrawable(getDipInt(2));
				} else {
					callIcon = new OutgoingDrawable(getDipInt(2));
				}
			} else if (contact.lastCall.type == CallLog.Calls.MISSED_TYPE) {
				callIcon = new MissedDrawable(getDipInt(2));
			}

			if (callIcon != null) {
				callIcon.setBounds(0, 0, getDipInt(10), getDipInt(10));
			}
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		bmp = bitmap;
	}

	/**
	 * Decodes the star once and scales it to a 15 dp square; setContact only calls it while star
	 * is still null.
	 */
	private void getStar() {
		Bitmap bitmap = null;
		final Resources res = getContext().getResources();

		final float REQUIRED_SIZE = getDip(15);

		bitmap = BitmapFactory.decodeResource(res, R.drawable.star);

		star = Bitmap.createScaledBitmap(bitmap, (int) REQUIRED_SIZE, (int) REQUIRED_SIZE, true);
	}

	private float getDip(int val) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getContext().getResources().getDisplayMetrics());
	}

	private int getDipInt(int val) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getContext().getResources().getDisplayMetrics());
	}

	public void setHighlightColor(int color) {
		span = new ForegroundColorSpan(color);
	}

	public void setNameColor(int color) {
		paintContactName.setColor(color);
	}

	public void setNumberColor(int color) {
		paintNumber.setColor(color);
	}

	public void setDateColor(int color) {
		paintDate.setColor(color);
	}

	public int getNameColor() {
		return paintContactName.getColor();
	}

	public int getNumberColor() {
		return paintNumber.getColor();
	}

	public int getDateColor() {
		return paintDate.getColor();
	}

	/**
	 * A StateListDrawable uses the first state set that matches, so selected or pressed shows
	 * color2 and any other unselected state shows color.
	 */
	public void setBackgroundColor(int color, int color2) {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(color2));
		sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color2));
		sld.addState(new int[] { -android.R.attr.state_selected }, new ColorDrawable(color));
		sld.setBounds(0, 0, width, height);
		backgroundDrawable = sld;
	}

	/**
	 * Without the photo, the star moves to 7 dp and the name and number start at 7 dp, with 20 dp
	 * more for a favorite name; needs contact already set.
	 */
	public void setHideContactPhoto(boolean b) {
		hideContactIcon = b;
		if (b) {
			rectStar = new RectF(getDip(7), getDip(10), getDip(75), getDip(25));
			nameX = getDip(7);
			numX = nameX;
			if (contact.favorite == 1) {
				nameX += getDip(20);
			}
		}
	}

	public void setShowBar(boolean b) {
		showBar = b;
	}

	public void setShowCallLog(boolean b) {
		contactWithCallLog = b;
	}

	private int getMin(int a, int b) {
		return a >= b ? b : a;
	}

	private int getMax(int a, int b) {
		return a <= b ? b : a;
	}

	/**
	 * Follows a drag: the icon becomes fully opaque once the drag reaches a third of the width,
	 * and any return animation in progress is cancelled.
	 */
	public boolean move(float offset) {
		if (Math.abs(offset) >= width / 3) {
			paintSwipeIcon.setAlpha(255);
		} else {
			paintSwipeIcon.setAlpha(127);
		}

		// On the first move of a drag the background is forced to its unselected look.
		if (!mIsMoving) {
			backgroundDrawable.setState(new int[] { -android.R.attr.state_selected });
		}

		mIsMoving = true;
		getSwipeIcons();

		if (mAnimating) {
			mAnimating = false;
			mAnimationHandler.removeCallbacks(mAnimationStep);
			mStartOffset = 0;
		}

		mOffset = offset;
		invalidate();
		return true;
	}

	/**
	 * Starts easing the row back from its current offset; the next step runs 30 ms later on
	 * mAnimationHandler.
	 */
	public void animuj() {
		paintSwipeIcon.setAlpha(127);
		mIsMoving = false;
		mAnimating = true;

		mStartOffset = mOffset;

		mLastTick = System.currentTimeMillis();
		mAnimationHandler.postDelayed(mAnimationStep, 30);

	}

	/**
	 * Reloads and scales both swipe icons to 45 dp from the current actions; a code that matches
	 * no case keeps the bitmap from the earlier branch.
	 */
	private void getSwipeIcons() {
		Bitmap bitmap = null;
		final Resources res = getContext().getResources();

		final float REQUIRED_SIZE = getDip(45);

		swipeRight = true;

		switch (swipeRightListAction) {
		case SWIPE_SHOW_CONTACT:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_info_details);
			break;
		case SWIPE_CALL_CONTACT:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_call);
			break;
		case SWIPE_TEXT_CONTACT:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_compose);
			break;
		case SWIPE_CALL_HISTORY:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_recent_history);
			break;
		case SWIPE_TOGGLE_PHONE:
			// Toggling the phone shows the back arrow on the left and the forward arrow on the
			// right.
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_back);
			break;
		case SWIPE_DO_NOTHING:
			swipeRight = false;
			bitmap = BitmapFactory.decodeResource(res, R.drawable.blank);
			break;
		default:
		}
		if (bitmap != null) {
			mLeftIcon = Bitmap.createScaledBitmap(bitmap, (int) REQUIRED_SIZE, (int) REQUIRED_SIZE, true);
		}

		swipeLeft = true;

		switch (swipeLeftListAction) {
		case SWIPE_SHOW_CONTACT:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_info_details);
			break;
		case SWIPE_CALL_CONTACT:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_call);
			break;
		case SWIPE_TEXT_CONTACT:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_compose);
			break;
		case SWIPE_CALL_HISTORY:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_recent_history);
			break;
		case SWIPE_TOGGLE_PHONE:
			bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_menu_forward);
			break;
		case SWIPE_DO_NOTHING:
			swipeLeft = false;
			bitmap = BitmapFactory.decodeResource(res, R.drawable.blank);
			break;
		default:
		}
		if (bitmap != null) {
			mRightIcon = Bitmap.createScaledBitmap(bitmap, (int) REQUIRED_SIZE, (int) REQUIRED_SIZE, true);
		}
	}

	/**
	 * Arguments come in left, right order and are stored as given; the icons change on the next
	 * move.
	 */
	public void setSwipeActions(int left, int right) {
		swipeRightListAction = right;
		swipeLeftListAction = left;
	}
}
