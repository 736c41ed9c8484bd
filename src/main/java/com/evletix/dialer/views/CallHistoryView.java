/*
 * Draws one call-log row by hand: the number, the day and time, the duration right-aligned, a
 * colored bar at the left edge and a small drawable chosen by call type, over a background whose
 * color follows the selected and pressed states. A caller sets the entry with setCallLog before
 * drawing, then drives a horizontal swipe through move, which shifts the content and reveals a
 * delete icon in the uncovered strip, and calls animuj on release to slide it back. A Handler
 * steps mOffset linearly every 30 ms while onDraw eases the drawn position through an
 * interpolator.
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
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.evletix.dialer.CallHistory;
import com.evletix.dialer.R;
import com.evletix.dialer.drawables.IncomingDrawable;
import com.evletix.dialer.drawables.MissedDrawable;
import com.evletix.dialer.drawables.OutgoingDrawable;
import com.evletix.dialer.drawables.OutgoingMissedDrawable;

public class CallHistoryView extends View {
	protected static final int DELAY = 5;
	private int backgroundColor, backgroundSelectedColor;
	private int nameColor, numberColor, dateColor;
	private Paint paintDate; 
	private int requiredHeight = 55;
	private TextPaint paintContactName, paintNumber;
	private String contactName = "contact name";
	private ForegroundColorSpan span;
	private Paint paintPhoto = new Paint(), paintCallType = new Paint();
	private RectF rectPhoto, rectStar, rectCallType;
	private Drawable backgroundDrawable;
	private Paint paintLeft;
	private Paint paintRight; 
	private float nameX; 
    private float nameY; 
    private float numX; 
    private float numY;
    private float offset = 5.0F;
    private String mobile, home, work, other;
    private Bitmap bmp;
    private boolean hideContactIcon;
    private boolean showBar = true;
    private boolean contactWithCallLog = true;
    private boolean isSelected;
    private int width;
    private int height;
    private Rect contactNameRect;
    private Rect numberRect;
    private Drawable callIcon;
    private int cNumWidth;
    private int cNameWidth;
    private int cWidth;
    private int nWidth;
    private Bitmap mRemoveIcon=null;
    private CallHistory.CallLogItem callLog;

    public CallHistoryView(Context context){
	    super(context);
	    init(null, R.style.contact_view_ics);
	}
    public CallHistoryView(Context context, int defStyle){
	    super(context);
	    init(null, defStyle);
	}
	public CallHistoryView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init(attrs, R.style.contact_view_ics);
	}
	public CallHistoryView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(attrs, defStyle);
	}
	
	private void init(AttributeSet attrs, int defStyle){
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.ContactView, R.style.contact_view_ics, defStyle);
		
		// 0 is the color when an attribute is absent. All reads must come before recycle().
		backgroundColor=a.getColor(R.styleable.ContactView_backgroundColor, 0);
		backgroundSelectedColor=a.getColor(R.styleable.ContactView_backgroundSelectedColor, 0);
		nameColor=a.getColor(R.styleable.ContactView_nameColor, 0);
		numberColor=a.getColor(R.styleable.ContactView_numberColor, 0);
		dateColor=a.getColor(R.styleable.ContactView_dateColor, 0);
	    a.recycle();
	    
	    init();
	}

	private void init(){
		 mobile = getContext().getString(R.string.mobile);
		 home = getContext().getString(R.string.home);
		 work = getContext().getString(R.string.work);
		 other = getContext().getString(R.string.other);
		 
		paintContactName = new TextPaint();
		paintContactName.setColor(nameColor);
		paintContactName.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getContext().getResources().getDisplayMetrics()));
		paintContactName.setAntiAlias(true);
		
		paintNumber = new TextPaint();
		paintNumber.setColor(numberColor);
		paintNumber.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getContext().getResources().getDisplayMetrics()));
		paintNumber.setAntiAlias(true);
		paintDate = new Paint();
		paintDate.setColor(dateColor);
		paintDate.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getContext().getResources().getDisplayMetrics()));
		paintDate.setAntiAlias(true);
		paintDate.setTextAlign(Paint.Align.RIGHT);
		contactNameRect = new Rect();
		numberRect = new Rect();
		// Bounds of "ABC" give a capital-letter height for each paint; onDraw adds these heights
		// to nameY and numY to turn top offsets into text baselines.
		paintContactName.getTextBounds("ABC", 0, 3, contactNameRect);
		paintNumber.getTextBounds("ABC", 0, 3, numberRect);
		
		// A bar 5 dip wide and 55 dip tall at the left edge, filled in onDraw with a color by call
		// type.
		rectCallType = new RectF(0,0,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getContext().getResources().getDisplayMetrics()));
		rectPhoto = new RectF(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getContext().getResources().getDisplayMetrics()),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics()),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57, getContext().getResources().getDisplayMetrics()),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getContext().getResources().getDisplayMetrics()));
		rectStar = new RectF(getDip(60), getDip(10), getDip(75), getDip(25));
		requiredHeight = (int)(getDip(50));
		nameX=getDipInt(7); 
		nameY=getDipInt(10); 
	    numX=nameX; 
	    numY=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics());
	    offset=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());
	    setBackgroundColor(backgroundColor,backgroundSelectedColor);
	    paintLeft=new Paint();
	    paintLeft.setColor(0xFF00FF00);
	    paintLeft.setAntiAlias(true);
	    paintRight=new Paint();
	    paintRight.setColor(0xFF0000FF);
	    paintRight.setAntiAlias(true);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    width=MeasureSpec.getSize(widthMeasureSpec);
	    // Only the width follows the parent; the height is always requiredHeight, 50 dip, whatever
	    // the parent offers.
	    height=requiredHeight;
	    backgroundDrawable.setBounds(0, 0, width, height);
	    setMeasuredDimension(width, height);
	    
	    
	}
	/**
	 * Swipe state: mOffset is the current horizontal shift in pixels (positive to the right),
	 * mStartOffset the shift at release that the easing runs from, and mAnimationSpeed the time in
	 * ms the return takes.
	 */
	private float mOffset=0;
	private boolean mIsMoving=false;
	private long mLastTick=0;
	private long mAnimationSpeed=500;
	private float mStartOffset=0;
	private boolean mAnimating=false;
	private Handler mAnimationHandler=new Handler();
	private Interpolator mInterpolator=new AccelerateDecelerateInterpolator();
	@Override
	protected void onDraw(Canvas cnv) {
		
		if(backgroundDrawable != null){
			backgroundDrawable.draw(cnv);
		}
		else{
			// Rebuilds the background if it is missing so the draw can go on.
			setBackgroundColor(backgroundColor, backgroundSelectedColor);
			backgroundDrawable.draw(cnv);
		}
		float offsetAnim;
		if (mAnimating){
			// div falls from 1 to 0 as mOffset shrinks, so the interpolator input runs 0 to 1 and
			// offsetAnim eases from mStartOffset to 0. With mStartOffset 200 and mOffset 150, div
			// is 0.75, the interpolation of 0.25 is about 0.15, and the row is drawn at about 170
			// instead of 150, so it starts slowly.
			float div=mOffset/mStartOffset;
			offsetAnim=mStartOffset-mStartOffset*mInterpolator.getInterpolation(1-Math.abs(div));
		}
		else offsetAnim=mOffset;
		// the remove icon is shown in the area uncovered by the swipe
		cnv.save();
		// mRemoveIcon is non-null here: mOffset only leaves 0 through move, which loads the icon
		// first, and the return animation only brings it back toward 0.
		if(mOffset>0){
			cnv.clipRect(0, 0, offsetAnim, height);
			cnv.drawBitmap(mRemoveIcon, 5, 5, paintPhoto);
		}
		else if(mOffset<0){
			cnv.clipRect(width+offsetAnim, 0, width, height);
			// The 40 dip icon starts 45 dip from the right edge, leaving 5 dip past it, mirroring
			// the 5 px inset on the left.
			cnv.drawBitmap(mRemoveIcon, width-getDip(45), 5, paintPhoto);
		}
		// Restoring drops the clip before the translate, so the texts and bar shift with the swipe
		// but are not clipped.
		cnv.restore();
		cnv.translate(offsetAnim, 0);
		// callLog is read without a check, so setCallLog must have been called before the first
		// draw.
		cnv.drawText(callLog.number,
				nameX, 
				nameY+contactNameRect.height(), 
				paintContactName);
		cnv.drawText(callLog.dateDay+", "+callLog.dateTime, numX, numY+contactNameRect.height()+numberRect.height(), paintNumber);
		// paintDate aligns right, so the duration ends 5 dip from the right edge.
		cnv.drawText(callLog.durationString, width-getDip(5), numY+contactNameRect.height()+numberRect.height(), paintDate);
		if(showBar==true){
			if(callLog.type == CallLog.Calls.INCOMING_TYPE){
				paintCallType.setColor(0xFF0099CC);
				cnv.drawRect(rectCallType, paintCallType);
				
			}
  			else if(callLog.type == CallLog.Calls.OUTGOING_TYPE){
  				// An outgoing call with zero duration gets its own color, matching the separate
  				// drawable chosen in setCallLog.
  				if(callLog.duration == 0)paintCallType.setColor(0xFFFF8800);
  				else paintCallType.setColor(0xFF669900);
  				cnv.drawRect(rectCallType, paintCallType);
  			}
  			else if(callLog.type == CallLog.Calls.MISSED_TYPE){
  				paintCallType.setColor(0xFFCC0000);
  				cnv.drawRect(rectCallType, paintCallType);
  			}
		}
		// Still offset by the swipe translate; the icon's 10 dip bounds put its right edge 5 dip
		// from the row's edge and its bottom on the number's baseline.
		cnv.translate(width-getDip(15), nameY+contactNameRect.height()-getDip(10));
		if(callIcon != null)callIcon.draw(cnv);

	}
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		final Drawable d = backgroundDrawable;
        // Press and selected states are not applied while dragging or animating back, so the row
        // does not flash its highlight during a swipe.
        if (d != null && d.isStateful() && !mIsMoving && !mAnimating) {
            d.setState(getDrawableState());
        }
        invalidate();
	}
	public void setCallLog(CallHistory.CallLogItem tmp){
		this.callLog = tmp;
		// Any other call type leaves callIcon null, and onDraw then draws no icon and no bar for
		// it.
		this.callIcon = null;
		if(callLog.type == CallLog.Calls.INCOMING_TYPE)this.callIcon = new IncomingDrawable(getDipInt(2));
		else if(callLog.type == CallLog.Calls.OUTGOING_TYPE){
			if(callLog.duration == 0)this.callIcon = new OutgoingMissedDrawable(getDipInt(2));
			else this.callIcon = new OutgoingDrawable(getDipInt(2));
		}
		else if(callLog.type == CallLog.Calls.MISSED_TYPE) this.callIcon = new MissedDrawable(getDipInt(2));
		if(callIcon != null)callIcon.setBounds(0,0,getDipInt(10), getDipInt(10));
		
	}
	
	private float getDip(int val){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getContext().getResources().getDisplayMetrics());
	}
	private int getDipInt(int val){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getContext().getResources().getDisplayMetrics());
	}
	public void setNameColor(int color){
		paintContactName.setColor(color);
	}
	public void setNumberColor(int color){
		paintNumber.setColor(color);
	}
	public void setDateColor(int color){
		paintDate.setColor(color);
	}
	public int getNameColor(){
		return paintContactName.getColor();
	}
	public int getNumberColor(){
		return paintNumber.getColor();
	}
	public int getDateColor(){
		return paintDate.getColor();
	}

	public void setBackgroundColor(int color, int selectedColor){
		StateListDrawable sld=new StateListDrawable();
	    // StateListDrawable uses the first matching entry, so the selected and pressed entries
	    // must come before the not-selected entry. Bounds take width and height as they are at the
	    // time of the call, and onMeasure sets them again.
	    sld.addState(new int[] { android.R.attr.state_selected },new ColorDrawable(selectedColor));
	    sld.addState(new int[] { android.R.attr.state_pressed },new ColorDrawable(selectedColor));
	    sld.addState(new int[] { -android.R.attr.state_selected },new ColorDrawable(color));
	    sld.setBounds(0, 0, width, height);
	    backgroundDrawable=sld;
	    
	}
	public void setShowBar(boolean b){
		showBar=b;
	}
    
	private int getMin(int a, int b){
    	if(a >= b)return b;
    	else return a;
    }
    private int getMax(int a, int b){
    	if(a <= b)return b;
    	else return a;
    }

	public void move(float offset){
		// width/3 is integer division; with a width of 1080 px, a shift of 360 px or more draws
		// the delete icon fully opaque, below that at half alpha.
		if(Math.abs(offset)>=width/3)paintPhoto.setAlpha(255);
		else paintPhoto.setAlpha(127);
		// Only the first call of a drag forces the not-selected background, clearing a press
		// highlight that the touch may have set.
		if(mIsMoving==false){
			backgroundDrawable.setState(new int[] {-android.R.attr.state_selected});
		}
		
		mIsMoving=true;
		if(mRemoveIcon==null)getRemoveIcon();
		// A new drag cancels any pending return step, so the handler and move never update mOffset
		// at the same time.
		if(mAnimating==true){
			mAnimating=false;
			mAnimationHandler.removeCallbacks(mAnimationStep);
			mStartOffset=0;
		}
		mOffset=offset;
		
		
		invalidate();
		}
	// slides the row back from its current offset to the resting position
	public void animuj(){
		// Resets the icon to half alpha and records the release offset as the easing start; the
		// first step runs after 30 ms.
		paintPhoto.setAlpha(127);
		mIsMoving=false;
		mAnimating=true;
		mStartOffset=mOffset;
		mLastTick=System.currentTimeMillis();
		mAnimationHandler.postDelayed(mAnimationStep, 30);
	 
	}
	/**
	 * Decoded once, on the first move, and scaled to 40 dip square.
	 */
	private void getRemoveIcon(){
		Resources r=getContext().getResources();   
		float REQUIRED_SIZE=getDip(40);
	    Bitmap nBitmap = BitmapFactory.decodeResource(r, R.drawable.ic_menu_delete); 
	    nBitmap = Bitmap.createScaledBitmap( nBitmap , (int)REQUIRED_SIZE , (int)REQUIRED_SIZE , true );   
	    mRemoveIcon=nBitmap;
	    
	}
	private Runnable mAnimationStep=new Runnable() {
		
		@Override
		public void run() {
			if(mAnimating==true){
				long curr=System.currentTimeMillis();
				// Step size is elapsed ms times |mStartOffset| / 500, so the row covers its whole
				// distance in about 500 ms whatever its length; with a start of 300 px and 30 ms
				// elapsed the step is 18 px.
				float animOffsetStep=(curr-mLastTick)*Math.abs(mStartOffset)/(float)mAnimationSpeed;
				// A zero step, when no time has passed, changes nothing and just reschedules.
				if(animOffsetStep>0){
					if(mOffset>0)mOffset-=animOffsetStep;
					else mOffset+=animOffsetStep;
					// When less than one step remains, the offset snaps to 0 and the animation
					// ends rather than overshooting past zero.
					if(Math.abs(mOffset)<animOffsetStep){
						mOffset=0;
						mAnimating=false;
					}
					mLastTick=System.currentTimeMillis();	
					invalidate();
				}
				// Reposts itself every 30 ms until the return finishes or move cancels it.
				if(mAnimating==true)mAnimationHandler.postDelayed(this, 30);
				}
			}
	};
}
