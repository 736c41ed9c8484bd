/*
 * Turns an expandable list into one where a row can be dragged sideways, and reports a long enough
 * drag to a listener while vertical drags still scroll. onTouchEvent records the down point,
 * decides on the first move past 5px whether the gesture is horizontal or vertical, and passes the
 * offset to the ContactView row under the finger. On release it calls OnItemSwipeListener if the
 * offset reached a third of the list width. The long-click listener is detached while swiping and
 * restored on the next down. Both directions are allowed until init reads the preferences.
 */
package com.evletix.dialer.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

public class SwipeExpandableListView extends ExpandableListView {

	protected MotionEvent downStart = null;
	private boolean swipeRight = true;
	private boolean swipeLeft = true;
	
	public SwipeExpandableListView(Context c) {
		super(c);
	}
	
	public SwipeExpandableListView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	
	public SwipeExpandableListView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
	}
	
	/**
	 * A stored action of SWIPE_DO_NOTHING turns off swiping in that direction. A non-numeric stored value
	 * makes parseInt throw NumberFormatException.
	 */
	public void init() {
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getContext());
		swipeRight=Integer.parseInt(pref.getString("swipeRightListAction", "4"))!=ContactView.SWIPE_DO_NOTHING;
		swipeLeft=Integer.parseInt(pref.getString("swipeLeftListAction", "3"))!=ContactView.SWIPE_DO_NOTHING;
	}
	
	public interface OnItemSwipeListener {
		/**
		 * toLeft is true when the final horizontal offset is negative.
		 */
		public void onItemSwipe(int position, boolean toLeft);
	}

	OnItemSwipeListener mOnItemSwipeListener = null;
	/**
	 * A copy is kept because swiping sets the list's own long-click listener to null; this copy
	 * restores it.
	 */
	AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;

	public void setOnItemSwipeListener(OnItemSwipeListener listener) {
		mOnItemSwipeListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
		super.setOnItemLongClickListener(mOnItemLongClickListener);
	}

	public boolean isSwiping() {
		return mHorizontalSwipe;
	}

	private float mStartX = 0f;
	private float mStartY = 0f;
	private float mOffsetX = 0f;
	private float mOffsetY = 0f;
	private boolean mHorizontalSwipe = false;
	private boolean mVerticalSwipe = false;
	private ContactView mSwipingView = null;
	/**
	 * Read once on the first touch and cached; later width changes do not update it.
	 */
	private int width = -1;
	/**
	 * Comes from pointToPosition; when no row lies under the point, it is negative and the swipe
	 * callback is skipped.
	 */
	private int mSwipingPosition = -1;

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// 5px offset to make item navigation easier

		if (width < 0)
			width = getWidth();

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Store reference to down position
			if (mOnItemLongClickListener != null)
				super.setOnItemLongClickListener(mOnItemLongClickListener);
			mStartX = e.getX();
			mStartY = e.getY();
			mHorizontalSwipe = false;
			mVerticalSwipe = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel returns the row with animuj and clears it, but never calls the swipe
			// listener.
			if (mSwipingView != null) {
				mOffsetX = 0f;
				mOffsetY = 0f;
				mVerticalSwipe = false;
				mSwipingView.animuj();
				mSwipingView = null;
			}
			// After a horizontal swipe, the event is consumed here instead of reaching the list's
			// own handling.
			if (mHorizontalSwipe)
				return true;
			break;
		case MotionEvent.ACTION_UP:
			// Release swipe item
			if (mSwipingView != null) {
				// The threshold is width / 3 in integer division: at width 720 it is 240, so an
				// offset of -250 calls onItemSwipe(position, true).
				if (mOnItemSwipeListener != null
						&& Math.abs(mOffsetX) >= width / 3
						&& mSwipingPosition >= 0) {
					mOnItemSwipeListener.onItemSwipe(mSwipingPosition,
							mOffsetX < 0);
				}
				mOffsetX = 0f;
				mOffsetY = 0f;
				mVerticalSwipe = false;
				mSwipingView.animuj();
				mSwipingView = null;
			}
			if (mHorizontalSwipe)
				return true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Check move event
			mOffsetX = e.getX() - mStartX;
			mOffsetY = e.getY() - mStartY;

			// A drag toward a disabled direction returns any moving row and passes the event to
			// the list. mVerticalSwipe is not reset, so a vertical scroll continues.
			if(mOffsetX<0 && !swipeLeft){
				if(mSwipingView!=null){
					mSwipingView.animuj();
				}
				mSwipingView=null;
				mHorizontalSwipe=false;
				break;
			}else if(mOffsetX>0 && !swipeRight){
				if(mSwipingView!=null){
					mSwipingView.animuj();
				}
				mSwipingView=null;
				mHorizontalSwipe=false;
				break;
			}
			
			// Choose between scrolling and swiping
			if (!mHorizontalSwipe && !mVerticalSwipe) {
				mHorizontalSwipe = Math.abs(mOffsetX) > Math.abs(mOffsetY)
						&& Math.abs(mOffsetX) > 5;
				mVerticalSwipe = Math.abs(mOffsetX) < Math.abs(mOffsetY)
						&& Math.abs(mOffsetY) > 5;
			}

			if (mHorizontalSwipe) {
				// Caps the offset at width / 3 + 5 and moves mStartX along, so dragging further
				// does not build up and reversing responds at once. At width 720 the cap is 245: a
				// raw offset of 300 becomes 245, with mStartX = x - 245.
				if (Math.abs(mOffsetX) > (width / 3) + 5) {
					if (mOffsetX > 0)
						mOffsetX = (width / 3) + 5;
					else
						mOffsetX = (-width / 3) - 5;
					mStartX = e.getX() - mOffsetX;
				}

				// Removes the long-click listener so a held drag does not also fire a long press.
				super.setOnItemLongClickListener(null);
				View v = null;

				// Position of the item under the touch-down point
				mSwipingPosition = pointToPosition((int) mStartX,
						(int) mStartY);

				int firstVisiblePos = getFirstVisiblePosition();

				// Get current view
				if (mSwipingView == null)
					v = getChildAt(mSwipingPosition - firstVisiblePos);
				else
					v = mSwipingView;

				if (v != null) {
					if (v instanceof ContactView) {
						mSwipingView = (ContactView) v;
						mSwipingView.move(mOffsetX);
						// Returning before super keeps the list from scrolling while the row
						// moves.
						return true;
					} else {
						// Not swipe
						mOffsetX = 0f;
						mSwipingView = null;
						mHorizontalSwipe = false;
						if (mOnItemLongClickListener != null)
							super.setOnItemLongClickListener(mOnItemLongClickListener);
					}
				} else {
					// Not swipe
					mOffsetX = 0f;
					mSwipingView = null;
					mHorizontalSwipe = false;
					if (mOnItemLongClickListener != null)
						super.setOnItemLongClickListener(mOnItemLongClickListener);
				}
			}
		}

		// Down events, vertical moves and any unconsumed up or cancel go to the list's normal
		// handling.
		return super.onTouchEvent(e);
	}
}
