/*
 * A ListView that tells horizontal drags from vertical ones and slides the touched CallHistoryView
 * row sideways with the finger. On release it reports the row's position to the swipe listener if
 * the drag went far enough. The gesture state lives in fields that carry over between touch
 * events. While a horizontal swipe runs, the long-click listener is taken off the list and put
 * back on up, on cancel, or when the row cannot be swiped.
 */
package com.evletix.dialer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {
	protected MotionEvent downStart = null;
	
	OnItemSwipeListener mOnItemSwipeListener = null;
	/**
	 * Kept here so it can be put back after being cleared during a swipe.
	 */
	OnItemLongClickListener mOnItemLongClickListener = null;
	/**
	 * The touch-down point; mStartX is shifted while the drag is clamped.
	 */
	private float mStartX = 0, mStartY = 0;
	private float mOffsetX = 0, mOffsetY = 0;
	/**
	 * At most one of these two flags is set, and the choice is made once per gesture.
	 */
	private boolean mHorizontalSwipe = false;
	private boolean mVerticalSwipe = false;
	private CallHistoryView mSwipingView = null;
	private int width = -1;
	/**
	 * A value of -1 means no row is being swiped.
	 */
	private int mSwipingPosition = -1;

	public SwipeListView(Context context) {
		super(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemSwipeListener(OnItemSwipeListener listener) {
		mOnItemSwipeListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
		super.setOnItemLongClickListener(mOnItemLongClickListener);
	}

	/**
	 * Moves a CallHistoryView row along with a horizontal swipe (limited to a
	 * third of the list width plus 5px) and reports the swiped position on
	 * release; other touches go to the list.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The width is read on the first touch event and cached, since it may be unknown at
		// construction.
		if (width < 0) {
			width = getWidth();
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = event.getX();
			mStartY = event.getY();
			mSwipingPosition = -1;
			mHorizontalSwipe = false;
			mVerticalSwipe = false;
			break;

		case MotionEvent.ACTION_UP:
			if (mOnItemLongClickListener != null)
				super.setOnItemLongClickListener(mOnItemLongClickListener);
			// This uses integer division, so with a width of 720 the threshold is 240, and the
			// clamped offset of at most 245 can pass it.
			if (mOnItemSwipeListener != null && (Math.abs(mOffsetX) >= width / 3)
					&& mSwipingPosition >= 0) {
				mOnItemSwipeListener.onItemSwipe(mSwipingPosition);
			}

			mOffsetX = mOffsetY = 0;
			mHorizontalSwipe = false;
			mVerticalSwipe = false;
			if (mSwipingView != null) {
				mSwipingView.animuj();
				mSwipingView = null;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mOnItemLongClickListener != null)
				super.setOnItemLongClickListener(mOnItemLongClickListener);
			mOffsetX = mOffsetY = 0;
			mHorizontalSwipe = false;
			mVerticalSwipe = false;
			if (mSwipingView != null) {
				mSwipingView.animuj();
				mSwipingView = null;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			mOffsetX = event.getX() - mStartX;
			mOffsetY = event.getY() - mStartY;

			// If both offsets are equal, neither direction is chosen on this move.
			if (!mHorizontalSwipe && !mVerticalSwipe) {
				mHorizontalSwipe = (Math.abs(mOffsetX) > Math.abs(mOffsetY) && Math
						.abs(mOffsetX) > ViewConfiguration.get(getContext())
						.getScaledTouchSlop());
				mVerticalSwipe = (Math.abs(mOffsetX) < Math.abs(mOffsetY) && Math
						.abs(mOffsetY) > ViewConfiguration.get(getContext())
						.getScaledTouchSlop());
			}

			

			if (mHorizontalSwipe
					&& ((Math.abs(mOffsetX) > ((width / 3) + 5)))) {
				if(mOffsetX>0)
					mOffsetX = ((width / 3) + 5);
				else
					mOffsetX = -(width / 3) - 5;
				// Moving the start point keeps the offset at the cap. For width 720, a finger at
				// +300 gives an offset of 245 and a start of x-245, so moving back lowers the
				// offset at once.
				mStartX = event.getX() - mOffsetX;
			}
			
			if(mHorizontalSwipe == false)
				break;

			// Clearing the long-click listener stops a held swipe from counting as a long press.
			super.setOnItemLongClickListener(null);
			// The row is found from the down point, not the current finger position.
			mSwipingPosition = pointToPosition((int) mStartX, (int) mStartY);
			int firstVisiblePos = getFirstVisiblePosition();
			View child = getChildAt(mSwipingPosition - firstVisiblePos);
			if (child != null) {
				if (child instanceof CallHistoryView) {
					mSwipingView = (CallHistoryView) child;
					mSwipingView.move(mOffsetX);
					// Returning true consumes the event, so the list does not also handle this
					// move.
					return true;
				} else {
					mSwipingView = null;
					mSwipingPosition = -1;
					mHorizontalSwipe = false;
					if (mOnItemLongClickListener != null)
						super.setOnItemLongClickListener(mOnItemLongClickListener);
				}
			} else {
				mSwipingView = null;
				mSwipingPosition = -1;
				mHorizontalSwipe = false;
				if (mOnItemLongClickListener != null)
					super.setOnItemLongClickListener(mOnItemLongClickListener);
			}
			break;
		}

		// Every event not consumed above still reaches the ListView.
		return super.onTouchEvent(event);
	}

	public static interface OnItemSwipeListener {
		void onItemSwipe(int position);
	}
}
