/*
 * Two scaleY animators built once in init are shared by the slide methods and toggle. When one
 * animator is running, a request in the opposite direction reverses it, so the motion turns back
 * from the current scale. A request that matches the current state is ignored. The X and Y
 * fraction accessors move the container by fractions of its size; the Y fractions use the height
 * minus the height of the keypad_shadow child.
 */
package com.evletix.dialer.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evletix.dialer.R;

/**
 * Shows and hides by animating scaleY around a bottom pivot. A hide that completes at scale 0
 * sets the view to GONE.
 */
public class NumberEditContainer extends RelativeLayout {
	private ObjectAnimator mShowAnimator;
	private ObjectAnimator mHideAnimator;
	/**
	 * Child keypad_shadow view, looked up lazily in the Y fraction methods.
	 */
	private View mShadow;

	public NumberEditContainer(Context context) {
		super(context);
		init();
	}

	public NumberEditContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumberEditContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		final int duration = getResources().getInteger(R.integer.keypadAnimDuration);
		mHideAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, .0f);
		mHideAnimator.setDuration(duration);
		mHideAnimator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animator) {

			}

			@Override public void onAnimationEnd(Animator animator) {
				// A reversed hide ends at full scale and stays visible.
				if (getScaleY() == .0f) {
					setVisibility(View.GONE);
				}
			}

			@Override public void onAnimationCancel(Animator animator) {

			}

			@Override public void onAnimationRepeat(Animator animator) {

			}
		});

		mShowAnimator = ObjectAnimator.ofFloat(this, "scaleY", .0f, 1.f);
		mShowAnimator.setDuration(duration);
	}

	public void slideDown() {
		slideDown(true);
	}

	public void slideDown(boolean animate) {
		setPivotX(0);
		// With the pivot at the bottom edge, the container collapses toward and grows from its
		// bottom.
		setPivotY(getHeight());

		if (animate) {
			if (mShowAnimator.isRunning()) {
				mShowAnimator.reverse();

				return;
			}

			// Starts a hide only from full scale with no hide already running.
			if (getScaleY() != 1.0f) {
				return;
			}

			if (mHideAnimator.isRunning()) {
				return;
			}

			mHideAnimator.start();
		} else {
			// Without animation, the view jumps straight to scale 0 and GONE.
			setScaleY(.0f);
			setVisibility(GONE);
		}
	}

	public void slideUp() {
		slideUp(true);
	}

	public void slideUp(boolean animate) {
		setPivotX(0);
		setPivotY(getHeight());

		// Made visible before any animation starts, so growth from scale 0 can be seen.
		setVisibility(VISIBLE);

		if (animate) {
			if (mHideAnimator.isRunning()) {
				mHideAnimator.reverse();

				return;
			}

			// Already fully shown, so nothing is started.
			if (getScaleY() == 1.0f) {
				return;
			}

			if (mShowAnimator.isRunning()) {
				return;
			}

			mShowAnimator.start();
		} else {
			setScaleY(1.f);
		}
	}

	public void toggle() {
		if (mShowAnimator.isRunning()) {
			mShowAnimator.reverse();
		} else if (mHideAnimator.isRunning()) {
			mHideAnimator.reverse();
		} else if (getScaleY() == .0f) {
			slideUp();
		} else {
			slideDown();
		}
	}

	public float getXFraction() {
		return getX() / getWidth();
	}

	public void setXFraction(float fraction) {
		final int width = getWidth();
		// Before the view has a width, it is placed at x = -9999.
		setX((width > 0) ? (fraction * width)
				: -9999);
	}

	public float getYFraction() {
		if (mShadow == null) {
			mShadow = findViewById(R.id.keypad_shadow);
		}

		// For example, height 300 and a 20 px shadow give 280, so translation 140 reads as 0.5.
		final int height = getHeight() - (mShadow != null ? mShadow.getHeight() : 0);
		return (getTranslationY() / height);
	}

	public void setYFraction(float fraction) {
		if (mShadow == null) {
			mShadow = findViewById(R.id.keypad_shadow);
		}

		final int height = getHeight() - (mShadow != null ? mShadow.getHeight() : 0);

		// Before the measured height is positive, the view is moved 9999 px up.
		setTranslationY((height > 0) ? (fraction * height)
				: -9999);
	}

	public boolean isHidden() {
		if (mShadow == null) {
			mShadow = findViewById(R.id.keypad_shadow);
		}

		// Hidden means a scale of exactly 0, so a view partway through a hide is not hidden.
		return getScaleY() == 0;
	}
}
