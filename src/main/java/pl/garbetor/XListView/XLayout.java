/*
 * Stacks up to four children in one list row: an above view sized to its content, and full-size
 * swipe-left, swipe-right and quick-action views that start invisible beneath it. Swiping shifts
 * the above view through its translationX, and drawChild clips a swipe view to the strip the above
 * view has uncovered. The quick action view replaces the above view by a two-stage flip: one
 * rotationX animator turns the shown view away, then a second turns the other one in, with two
 * flags tracking which animator runs reversed. The above view must be added before either swipe
 * view.
 */
package pl.garbetor.XListView;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.evletix.XListView.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class XLayout extends FrameLayout {

	private static final String LOG_TAG = XLayout.class.getSimpleName();
	private static final int DURATION = 5000;
	private View mAboveView;
	private View mQuickActionView;
	private View mSwipeLeftView;
	private View mSwipeRightView;
	private ObjectAnimator mHideAnim, mShowAnim;
	/**
	 * Filled on the first draw and reused afterwards; -1 in both means they have not been read
	 * yet.
	 */
	private float mHeight = -1, mWidth = -1;
	private XListAdapter mAdapter;
	/**
	 * True while the matching animator runs backwards; each reverse() call flips its flag so later
	 * calls know which way it currently turns.
	 */
	private boolean mHideReverse = false, mShowReverse = false;
	private Interpolator accelerator = new AccelerateInterpolator();
	private Interpolator decelerator = new DecelerateInterpolator();
	/**
	 * Platform short animation duration, shared by the flip animators and animated swipes.
	 */
	private int mAnimationTime;
	private int mPosition;

	/**
	 * Gives 0.5 for every input except exactly 1, so a swipe view sits at half opacity until the
	 * above view has moved a quarter of the row width, then jumps to full opacity.
	 */
	private TimeInterpolator mSwipeShowInterpolator = new TimeInterpolator() {

		@Override
		public float getInterpolation(float input) {
			if (input != 1.0f) {
				return .5f;
			} else {
				return 1.0f;
			}
		}
	};

	public XLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public XLayout(Context context, AttributeSet attributeSet, int i) {
		super(context, attributeSet, i);
		init();
	}

	/**
	 * Used by XListAdapter when it creates a new row.
	 */
	public XLayout(Context context, XListAdapter adapter) {
		super(context);
		mAdapter = adapter;
		init();
	}

	private void init() {
		mAnimationTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	@Override
	// to add right effects for swipeLeft and swipeRight
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		canvas.save();
		// Width and height are read once, on the first draw, and used for every later clip.
		if (mHeight == -1 && mWidth == -1) {
			mHeight = getHeight();
			mWidth = getWidth();
		}
		boolean ret = false;
		// Only the two swipe views are clipped; the above and quick action views draw normally.
		if (child.getId() == R.id.swipeLeftView || child.getId() == R.id.swipeRightView) {
			// clip the view below to the area uncovered by the swiped above view
			float left = ViewHelper.getTranslationX(mAboveView);
			// Example: width 300 and translation -100 give clipRect(200, 0, 300, h), the strip
			// uncovered on the right; a positive translation of 100 gives (0, 0, 100, h) on the
			// left.
			if (left < 0) {
				child.setRotationX(0);
				canvas.clipRect(mWidth + left, 0, mWidth, mHeight);
				if (child.getVisibility() != VISIBLE) {
					child.setVisibility(VISIBLE);
				}
			} else if (left > 0) {
				child.setRotationX(0);
				canvas.clipRect(0, 0, left, mHeight);
				if (child.getVisibility() != VISIBLE) {
					child.setVisibility(VISIBLE);
				}
			}
		}

		ret = super.drawChild(canvas, child, drawingTime);
		// Undoes the clip so the next child is drawn unclipped.
		canvas.restore();
		return ret;
	}

	public void addAboveView(View view) {
		if (view == null || view == mAboveView) {
			return;
		}
		if (mAboveView != null) {
			removeView(mAboveView);
		}
		view.setId(R.id.aboveView);
		// WRAP_CONTENT height lets the above view set the row height, which the other children
		// then fill.
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mAboveView = view;
		addView(view, lp);
	}

	public void addQuickActionView(View view) {
		if (view == null || view == findViewById(R.id.quickActionView)) {
			return;
		}
		if (findViewById(R.id.quickActionView) != null) {
			removeView(findViewById(R.id.quickActionView));
		}
		view.setId(R.id.quickActionView);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mQuickActionView = view;
		addView(view, lp);
		view.setVisibility(View.INVISIBLE);
	}

	public void addSwipeLeftView(View view) {
		if (view == null || view == findViewById(R.id.swipeLeftView)) {
			return;
		}
		if (findViewById(R.id.swipeLeftView) != null) {
			removeView(findViewById(R.id.swipeLeftView));
		}
		view.setId(R.id.swipeLeftView);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeLeftView = view;
		addView(view, lp);
		// Keeps the above view drawn over the new view; needs addAboveView to have run first.
		mAboveView.bringToFront();
		view.setVisibility(View.INVISIBLE);
	}

	public void addSwipeRightView(View view) {
		if (view == null || view == findViewById(R.id.swipeRightView)) {
			return;
		}
		if (findViewById(R.id.swipeRightView) != null) {
			removeView(findViewById(R.id.swipeRightView));
		}
		view.setId(R.id.swipeRightView);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRightView = view;
		addView(view, lp);
		mAboveView.bringToFront();
		view.setVisibility(View.INVISIBLE);
	}

	public View getAboveView() {
		return mAboveView;
	}

	public View getQuickActionView() {
		return mQuickActionView;
	}

	public View getSwipeLeftView() {
		return mSwipeLeftView;
	}

	public View getSwipeRightView() {
		return mSwipeRightView;
	}

	public boolean isAboveVisible() {
		return mAboveView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Brings the above view back: reverses whichever running animator is moving away from it, or,
	 * when the above view is hidden and nothing runs, starts a full toggle back.
	 */
	private void showAbove() {
		if (isAboveVisible()) {
			if (mHideAnim != null && mHideAnim.isRunning() && !mHideReverse) {
				mHideAnim.reverse();
				mHideReverse = mHideReverse ? false : true;
			} else if (mShowAnim != null && mShowAnim.isRunning() && mShowReverse) {
				mShowAnim.reverse();
				mShowReverse = mShowReverse ? false : true;
			}
		} else {
			if (mHideAnim != null && mHideAnim.isRunning() && mHideReverse) {
				mHideAnim.reverse();
				mHideReverse = mHideReverse ? false : true;
			} else if (mShowAnim != null && mShowAnim.isRunning() && !mShowReverse) {
				mShowAnim.reverse();
				mShowReverse = mShowReverse ? false : true;
			} else if ((mHideAnim == null || !mHideAnim.isRunning()) && (mShowAnim == null || !mShowAnim.isRunning())) {
				toggleQuickAction();
			}
		}
	}

	/* animations for quick action menu */
	public void toggleQuickAction() {
		// A call during a running flip turns that flip back instead of starting another.
		if (mHideAnim != null && mHideAnim.isRunning()) {
			mHideAnim.reverse();
			mHideReverse = mHideReverse ? false : true;
		} else if (mShowAnim != null && mShowAnim.isRunning()) {
			mShowAnim.reverse();
			mShowReverse = mShowReverse ? false : true;
		} else if (findViewById(R.id.quickActionView) != null) {
			final View visible, invisible;
			// Whichever of the above and quick action views is currently shown becomes the one
			// rotated away.
			if (mQuickActionView.getVisibility() != View.VISIBLE) {
				visible = mAboveView;
				invisible = mQuickActionView;
			} else {
				invisible = mAboveView;
				visible = mQuickActionView;
			}
			// The incoming view starts edge-on at -90 degrees so it stays unseen until the show
			// stage turns it to 0.
			ViewHelper.setAlpha(invisible, 1.0f);
			ViewHelper.setRotationX(invisible, -90);
			mShowReverse = false;
			mHideReverse = false;
			mHideAnim = ObjectAnimator.ofFloat(visible, "rotationX", 0, 90);
			mHideAnim.setDuration(mAnimationTime);
			mHideAnim.setInterpolator(accelerator);
			mShowAnim = ObjectAnimator.ofFloat(invisible, "rotationX", -90, 0);
			mShowAnim.setDuration(mAnimationTime);
			mShowAnim.setInterpolator(decelerator);
			mShowAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// A non-zero angle at the end means the show stage ran backwards to -90, so
					// the incoming view is hidden again and the hide stage is reversed to restore
					// the original view.
					if (invisible.getRotationX() != 0) {
						invisible.setVisibility(View.INVISIBLE);
						mHideAnim.reverse();
						mHideReverse = !mHideReverse;
						visible.setVisibility(View.VISIBLE);
					}
				}
			});
			mHideAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// A non-zero angle means the hide stage finished forward at 90; when it was
					// reversed it ends at 0 and nothing more happens.
					if (visible.getRotationX() != 0) {
						visible.setVisibility(View.INVISIBLE);
						mShowAnim.start();
						invisible.setVisibility(View.VISIBLE);
					}
				}
			});
			mHideAnim.start();
		}
	}

	public void showAboveView(boolean direct) {
		if (!direct) {
			showAbove();
		} else {
			// Direct path: stops both animators, resets rotation and offset, and drops the swipe
			// and quick action views, as the adapter does when it reuses a row.
			if (mShowAnim != null) {
				mShowAnim.cancel();
			}
			if (mHideAnim != null) {
				mHideAnim.cancel();
			}
			mAboveView.setRotationX(0);

			mAboveView.setTranslationX(0);
			mAboveView.setVisibility(View.VISIBLE);
			removeHiddenViews();
		}
	}

	void removeHiddenViews() {
		View view = findViewById(R.id.swipeRightView);
		if (view != null) {
			removeView(view);
		}
		view = findViewById(R.id.swipeLeftView);
		if (view != null) {
			removeView(view);
		}
		view = findViewById(R.id.quickActionView);
		if (view != null) {
			removeView(view);
		}
		// Getters return null afterwards until the views are added again.
		mQuickActionView = null;
		mSwipeLeftView = null;
		mSwipeRightView = null;
	}

	/* animations for swipeView */

	private boolean isQuickActionAnimRunning() {
		return (((mShowAnim != null) && mShowAnim.isRunning()) || ((mHideAnim != null) && mHideAnim.isRunning()));
	}

	public boolean swipeView(float position, boolean animate, boolean showBellowView, AnimatorListenerAdapter listener) {
		return swipeView(position, animate, showBellowView, false, listener);
	}

	/**
	 * Moves the above view to the given translationX; a positive position exposes the swipe-right
	 * view, a negative one the swipe-left view, and 0 closes whichever side is open.
	 */
	public boolean swipeView(float position, boolean animate, boolean showBellowView, boolean forceSwipe, AnimatorListenerAdapter listener) {
		try {
			if (isQuickActionAnimRunning()) {
				if (forceSwipe) {
					// With forceSwipe the running flip is turned back instead of the swipe being
					// refused.
					if (mShowAnim.isRunning()) {
						mShowAnim.reverse();
					} else if (mHideAnim.isRunning()) {
						mHideAnim.reverse();
					}
				} else {
					return false;
				}
			}
			View viewToVisible, viewToInvisible;
			final float currentX = ViewHelper.getTranslationX(mAboveView); // get X value from ViewWrapper
			// When closing, the side is chosen from the current offset, so the view already
			// exposed is the one faded out.
			if (position == 0) {
				viewToVisible = currentX > 0 ? mSwipeRightView : mSwipeLeftView;
				viewToInvisible = currentX < 0 ? mSwipeRightView : mSwipeLeftView;
			} else {
				viewToVisible = position > 0 ? mSwipeRightView : mSwipeLeftView;
				viewToInvisible = position < 0 ? mSwipeRightView : mSwipeLeftView;

			}
			if (viewToInvisible != null) {
				viewToInvisible.setVisibility(View.INVISIBLE);
			}
			// Already at rest and asked to rest: nothing to move.
			if (ViewHelper.getTranslationX(mAboveView) == 0 && position == 0) {
				return true;
			}

			if (animate) {
				if (showBellowView && viewToVisible != null) {
					viewToVisible.setVisibility(View.VISIBLE);
					// Fades to 0 when closing and to 1 when opening, alongside the slide.
					ViewPropertyAnimator.animate(viewToVisible).alpha(position == 0 ? 0 : 1).setDuration(mAnimationTime);
				}
				// The linear interpolator also invalidates the layout on each frame, so drawChild
				// re-clips the swipe view to the moving edge.
				ViewPropertyAnimator.animate(mAboveView).translationX(position).setInterpolator(new Interpolator() {

					@Override
					public float getInterpolation(float input) {
						invalidate();
						return input;
					}
				}).setDuration(mAnimationTime).setListener(listener);
			} else {
				ViewHelper.setTranslationX(mAboveView, position);
				if (showBellowView && viewToVisible != null) {
					viewToVisible.setVisibility(View.VISIBLE);
					// Example: width 240 and position -30 give 4*30/240 = 0.5, interpolated to
					// alpha 0.5; position -60 gives 1, so alpha 1.
					ViewHelper.setAlpha(viewToVisible, mSwipeShowInterpolator.getInterpolation(Math.max(0, Math.min(1, 4 * Math.abs(position) / getWidth()))));
				}
				invalidate();
			}
			return true;
		} catch (NullPointerException e) {
			return false;
		}

	}

}
