/*
 * Extends ListView with three behaviours that share the touch and click path. onTouchEvent follows
 * one gesture from down to up: it picks the row under the finger, and once the move passes the
 * touch slop and is more horizontal than vertical, it asks the XListAdapter for that side's menu.
 * It then cancels the list's own handling, drives the row's offset and settles it open or closed
 * on release. performItemClick delays a single tap by the double-tap timeout so that a second tap
 * on the same row can become a double click. dispatchDraw paints a copy of the current section's
 * pinned row over the top, after the children.
 */
package pl.garbetor.XListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * A list of XLayout rows. A horizontal drag swipes a row to its left or right menu in the
 * directions allowed, a tap flips it to its quick-action menu when that is allowed, two quick taps
 * are reported as a double tap, and the adapter's pinned rows stay at the top while their section
 * scrolls.
 */
public class XListView extends ListView {

    /**
     * Called with the second tap on the same position within the double-tap timeout, in place of
     * the pending single click.
     */
    public interface OnDoubleClickListener {
        void onDoubleClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Callbacks for items chosen from a row's quick-action or swipe menus, given the row's
     * position and, for swipes, a direction.
     */
    public interface OnQuickActionSelectedListener {
        boolean quickActionSelected(MenuItem item, int position);

        boolean swipeActionSelected(MenuItem item, int position, int direction);
    }

    /** Mask bits of setAllowSwipe. */
    private static final int SWIPE_LEFT = 1, SWIPE_RIGHT = 2;
    /**
     * Both directions are allowed by default; a drag to the left tests SWIPE_LEFT, and a drag to
     * the right tests SWIPE_RIGHT.
     */
    private int mAllowSwipe = SWIPE_LEFT | SWIPE_RIGHT;
    /**
     * Off by default, so single taps go to the normal item click.
     */
    private boolean mAllowQuickAction = false;
    private OnDoubleClickListener mOnDoubleClickListener;
    /**
     * The distance a finger must move before a drag can count as a swipe, in pixels scaled for the
     * screen density.
     */
    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * The row touched at the last down. It stays set after a swipe that ends open, so the next
     * down can close it.
     */
    private XLayout mSwipedRow;
    private boolean mSwiping;
    /**
     * The single click waiting out the double-tap timeout, together with the position it belongs
     * to.
     */
    private Runnable mPendingClick;
    private int mPendingPosition = -1;
    /**
     * Reused between draws, so the adapter can rebind it instead of inflating a new view.
     */
    private View mPinnedView;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        // Passing listViewStyle keeps the default list look when the view is inflated from XML.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * mask combines SWIPE_LEFT (1) and SWIPE_RIGHT (2): 0 turns swiping off and 3 allows both.
     */
    public void setAllowSwipe(int mask) {
        mAllowSwipe = mask;
    }

    public int getAllowSwipe() {
        return mAllowSwipe;
    }

    public void setAllowQuickAction(boolean allow) {
        mAllowQuickAction = allow;
    }

    public boolean isQuickActionAllowed() {
        return mAllowQuickAction;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        mOnDoubleClickListener = listener;
    }

    private XListAdapter getXAdapter() {
        ListAdapter adapter = getAdapter();
        // Null for any other adapter type, which turns off swipe menus, quick actions and pinning.
        return adapter instanceof XListAdapter ? (XListAdapter) adapter : null;
    }

    private XLayout rowAt(int position) {
        // Maps an adapter position to a visible child; a position off screen, or a child that is
        // not an XLayout, gives null.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof XLayout ? (XLayout) child : null;
    }

    /** Flips the row at position to its quick-action menu, or back. */
    public void showActionView(int position) {
        XLayout row = rowAt(position);
        if (row != null && getXAdapter() != null) {
            // A fresh quick-action view is requested on every call, with no view passed in to
            // convert.
            row.addQuickActionView(getXAdapter().getQuickActionView(position, null, this));
            // Toggles, so a second call on the same row flips it back.
            row.toggleQuickAction();
        }
    }

    /** Brings the row at position back to its above view, from a swipe or a flip. */
    public void showAboveView(int position) {
        XLayout row = rowAt(position);
        if (row != null) {
            // A non-zero offset on the above view means the row is swiped, so it slides back and
            // drops its menus afterwards; otherwise the row is flipped back from its quick-action
            // view.
            if (row.getAboveView().getTranslationX() != 0) {
                row.swipeView(0, true, false, true, dropMenusOf(row));
            } else {
                row.showAboveView(false);
            }
        }
    }

    /** Has the row drop its menus once it has slid back, so that they no longer catch its touches. */
    private static AnimatorListenerAdapter dropMenusOf(final XLayout row) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                row.removeHiddenViews();
            }
        };
    }

    @Override
    public boolean performItemClick(final View view, final int position, final long id) {
        // Without a double-click listener, taps go straight through with no delay.
        if (mOnDoubleClickListener == null) {
            return singleClick(view, position, id);
        }
        // A second tap on the same position while the first is still pending cancels it and
        // reports a double click instead. A tap on another position starts its own delay, and the
        // earlier click still fires when its own delay ends.
        if (mPendingClick != null && mPendingPosition == position) {
            removeCallbacks(mPendingClick);
            mPendingClick = null;
            mOnDoubleClickListener.onDoubleClick(this, view, position, id);
            return true;
        }
        mPendingPosition = position;
        mPendingClick = new Runnable() {
            @Override
            public void run() {
                mPendingClick = null;
                singleClick(view, position, id);
            }
        };
        // Returning true reports the click as handled, even though the single click runs only
        // after the timeout.
        postDelayed(mPendingClick, ViewConfiguration.getDoubleTapTimeout());
        return true;
    }

    private boolean singleClick(View view, int position, long id) {
        // With quick actions allowed, the tap flips the row and the normal OnItemClickListener is
        // not called.
        if (mAllowQuickAction) {
            showActionView(position);
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with swiping off and the down point recorded; every later
                // move is measured from this point.
                mDownX = event.getX();
                mDownY = event.getY();
                mSwiping = false;
                // Any row left open by the last swipe slides closed as soon as a new touch starts,
                // wherever that touch lands.
                if (mSwipedRow != null) {
                    mSwipedRow.swipeView(0, true, false, dropMenusOf(mSwipedRow));
                }
                int position = pointToPosition((int) mDownX, (int) mDownY);
                // The row is only remembered here; no menu is added until a move shows the swipe's
                // direction.
                mSwipedRow = position == INVALID_POSITION ? null : rowAt(position);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                // Swiping can start only once per gesture: the move must pass the slop, be more
                // horizontal than vertical, and go in an allowed direction. With a slop of 16, a
                // move of dx -20 and dy 5 on a list that allows only SWIPE_RIGHT is rejected,
                // since dx < 0 selects SWIPE_LEFT.
                if (!mSwiping && mSwipedRow != null && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - mDownY)
                        && (mAllowSwipe & (dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT)) != 0) {
                    // If the adapter has no menu for that side, mSwiping stays false and the check
                    // runs again on later moves.
                    mSwiping = startSwipe(dx);
                    if (mSwiping) {
                        // A copy of this event turned into a cancel goes to the list's own
                        // handler, so the list stops treating the gesture as a tap or a scroll.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        // The copy from obtain must be recycled; the original event still belongs
                        // to the caller.
                        cancel.recycle();
                    }
                }
                if (mSwiping) {
                    // The row follows the finger by the full dx from the down point, not by the
                    // change since the last move.
                    mSwipedRow.swipeView(dx, false, true, null);
                    // Consumed so the list does not scroll while a row is being dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    // Past a third of the width the row stays open on its menu, else it slides back.
                    float swipe = event.getX() - mDownX;
                    // A cancel never opens the row. On a 600-pixel list, a release at dx -250
                    // passes 200 and opens to the left side's menu, while dx -150 slides back.
                    boolean open = Math.abs(swipe) > getWidth() / 3f && event.getActionMasked() == MotionEvent.ACTION_UP;
                    // Opening moves the above view a full width in the swipe's direction; closing
                    // also drops the menus once the slide ends.
                    mSwipedRow.swipeView(open ? Math.signum(swipe) * getWidth() : 0, true, true, open ? null : dropMenusOf(mSwipedRow));
                    if (!open) {
                        // An open row is kept so that the next down can close it.
                        mSwipedRow = null;
                    }
                    mSwiping = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /** Puts the menu of the swipe direction under the row; false when there is none. */
    private boolean startSwipe(float dx) {
        // The position is looked up again from the row view itself.
        int position = getPositionForView(mSwipedRow);
        XListAdapter adapter = getXAdapter();
        if (position == INVALID_POSITION || adapter == null) {
            return false;
        }
        // The adapter supplies the menu for the side the finger moves toward: a drag to the left
        // gets the left view.
        View menu = dx < 0 ? adapter.getSwipeLeftView(position, null, this) : adapter.getSwipeRightView(position, null, this);
        if (menu == null) {
            return false;
        }
        if (dx < 0) {
            mSwipedRow.addSwipeLeftView(menu);
        } else {
            mSwipedRow.addSwipeRightView(menu);
        }
        return true;
    }

    /** Draws the pinned row of the first visible row's section over the top of the list. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        XListAdapter adapter = getXAdapter();
        int first = getFirstVisiblePosition();
        // Nothing is pinned with no XListAdapter or no visible rows.
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        // Walks up from the first visible position to the nearest pinned type, the header of that
        // section: with first visible 7 and pinned rows at 0 and 5, it picks 5.
        int pinned = first;
        while (pinned >= 0 && !adapter.isItemViewTypePinned(adapter.getItemViewType(pinned))) {
            pinned--;
        }
        // Nothing is drawn when there is no header above, or when the header is itself the first
        // row and fully in view, since its real row already shows.
        if (pinned < 0 || (pinned == first && getChildAt(0).getTop() >= 0)) {
            return;
        }
        // Bound again on each draw, since the data under the position may have changed.
        mPinnedView = adapter.getView(pinned, mPinnedView, this);
        // -1 means unset for the resource and for the colour. The first value set wins, checked in
        // the order resource, drawable, colour.
        if (adapter.getPinnedItemBackgroundResource() != -1) {
            mPinnedView.setBackgroundResource(adapter.getPinnedItemBackgroundResource());
        } else if (adapter.getPinnedItemBackgroundDrawable() != null) {
            mPinnedView.setBackgroundDrawable(adapter.getPinnedItemBackgroundDrawable());
        } else if (adapter.getPinnedItemBackgroundColor() != -1) {
            mPinnedView.setBackgroundColor(adapter.getPinnedItemBackgroundColor());
        }
        // The full list width, with whatever height the view asks for.
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Laid out at the top left, because it is drawn straight onto the list's canvas and never
        // added as a child.
        mPinnedView.layout(0, 0, getWidth(), mPinnedView.getMeasuredHeight());
        // The next pinned row pushes this one up as it arrives.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            // first + i is the adapter position of child i.
            if (adapter.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
                // The offset is negative only when the next header's top is within the pinned
                // view's height: a 40-pixel pinned view with the next header at top 25 gives -15,
                // lifting the copy by 15.
                offset = Math.min(0, getChildAt(i).getTop() - mPinnedView.getHeight());
                break;
            }
        }
        // save and restore keep the translation from carrying over into later drawing.
        canvas.save();
        canvas.translate(0, offset);
        mPinnedView.draw(canvas);
        canvas.restore();
    }
}
