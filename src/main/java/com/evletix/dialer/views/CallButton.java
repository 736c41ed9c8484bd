/*
 * A single-line text field that stays centered with a hidden cursor until setEditEnabled(true)
 * switches it into an edit layout: cursor shown, text right-aligned, left padding widened, and a
 * scaled call icon drawn in that padding by onDraw. The flag mIsEditing ties onDraw, onTouchEvent
 * and setEditEnabled together. The listener given to setOnClickListener is kept so that leaving
 * edit mode can reattach it after entering edit mode detached it.
 */
package com.evletix.dialer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evletix.dialer.R;
import com.evletix.dialer.utils.MyMovementMethod;

public class CallButton extends EditText {
	private boolean mIsEditing=false;
	private Paint paintLine;
	private OnClickListener mClickListener;
	private Bitmap mCallIcon;
	private OnLongClickListener mLongClickListener;
	int mWidth;
	int mHeight;
	public CallButton(Context context) {
	    super(context);
	    super.setCursorVisible(false);
	    init();
	}

	public CallButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    super.setCursorVisible(false);
	    init();
	}

	public CallButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    super.setCursorVisible(false);
	    init();
	}

	/**
	 * The icon is scaled once here to 20 by 30 dip; onDraw places it at 10 dip from the left, so
	 * it spans 10 to 30 dip, inside the 40 dip padding and touch zone used in edit mode.
	 */
	private void init(){
	    setLines(1);
	    setGravity(Gravity.CENTER);
	    Bitmap nBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fb_call); 
	    final float REQUIRED_SIZE_X=getDip(20);
	    final float REQUIRED_SIZE_Y=getDip(30);
	    mCallIcon = Bitmap.createScaledBitmap( nBitmap , (int)REQUIRED_SIZE_X , (int)REQUIRED_SIZE_Y , true );   
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // The spec sizes are taken as they stand, whatever the spec mode, replacing the size
	    // super.onMeasure chose.
	    mWidth=MeasureSpec.getSize(widthMeasureSpec);
	    mHeight=MeasureSpec.getSize(heightMeasureSpec);
	    setMeasuredDimension(mWidth, mHeight);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mIsEditing){
			canvas.drawBitmap(mCallIcon, getDip(10), getDip(10), new Paint());
		}
	}
	
	private float getDip(int val){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getContext().getResources().getDisplayMetrics());
	}
	@Override
	public boolean getDefaultEditable() {
	    return false;
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
	    return MyMovementMethod.getInstance();
	}
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if(mIsEditing){
			// a touch on the call icon area leaves edit mode
			if(e.getX()<getDip(40) && e.getX()>0){
				setEditEnabled(false);
			}
			
		}
		else{
			// Outside edit mode every touch reapplies the non-editing layout and listener before
			// the normal handling.
			setEditEnabled(false);	
		}
		

		return super.onTouchEvent(e);
	}
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Kept so setEditEnabled(false) can restore it.
		mClickListener=l;
	    super.setOnClickListener(mClickListener);
	}
	public void setEditEnabled(boolean mMode){
		if(mMode==true){
			mIsEditing=true;
			// While editing, taps go to the text instead of the click listener.
			super.setOnClickListener(null);
		    requestFocus();
		    setCursorVisible(true);
		    setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		    setPadding((int)getDip(40),getPaddingTop(),getPaddingRight(),getPaddingBottom());
		    
		}
		else{
			mIsEditing=false;
			super.setOnClickListener(mClickListener);
			setCursorVisible(false);
			setGravity(Gravity.CENTER);
			setPadding((int)getDip(10), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}
	}
	
}
