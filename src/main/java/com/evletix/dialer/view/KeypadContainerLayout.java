/*
 * A LinearLayout panel that slides out along one axis, down or to the right depending on an XML
 * attribute, and slides back. Translation is expressed as a fraction of the keypad child's height
 * or width through the yFraction/xFraction properties, which two ObjectAnimators drive from 0 to 1
 * to hide and from 1 to 0 to show. Touch handling intercepts a drag once it passes the touch slop
 * in the positive direction and moves the panel with the finger. On release it either animates the
 * panel fully out or springs it back. setupNumberContainer() caches child sizes by id and is
 * called before any fraction arithmetic. An optional listener hears onHide/onShow when animations
 * end away from or at zero translation.
 */
package com.evletix.dialer.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

import com.evletix.dialer.R;
import com.evletix.dialer.utilities.Log;

/**
 * Layout for the keypad with logic for swiping it down (and showing it again). <br>
 * <br>
 * Can be swiped horizontally or vertically, need to put keypadSwipeDirection attribute.<br>
 */
public class KeypadContainerLayout extends LinearLayout {
    /** Used for logging */
    private static final String LOG_TAG = "KeypadContainerLayout";

    /** Swipe directions */
    private static final int SWIPE_VERTICAL = 0;
    /**
     * The integer read from the keypadSwipeDirection attribute is compared against these two
     * constants; any other value behaves as horizontal wherever the code tests for SWIPE_VERTICAL.
     */
    private static final int SWIPE_HORIZONTAL = 1;

    private View mShadowView;

    /** Swipe measurement */
    private VelocityTracker mVelocityTracker;
    /**
     * Screen coordinates of the ACTION_DOWN event; every delta is measured from here.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Written during a drag but not read by the shown code.
     */
    private boolean mIsSwiping;
    private int mSlop;
    private float mMinFlingVelocity;
    private float mMaxFlingVelocity;
    private ObjectAnimator mHideAnimator;
    /**
     * The hide animator runs the fraction property from 0 to 1 and the show animator from 1 to 0;
     * both animate this view.
     */
    private ObjectAnimator mShowAnimator;
    private Animator.AnimatorListener mHideAnimListener;
    private Animator.AnimatorListener mShowAnimListener;
    private OnShowHideListener mOnHiddenListener;
    /**
     * Passing null attrs to init keeps the current value, so a re-init from hide or show leaves
     * the direction unchanged.
     */
    private int mSwipeDirection = SWIPE_VERTICAL; //default
    private int mAnimDuration;

    /** Sizes */
    private int mShadowHeight = -1, mShadowWidth = -1;
    /**
     * -1 means not yet read from the child views; setupNumberContainer fills these.
     */
    private int mKeypadHeight = -1, mKeypadWidth = -1;
    /** The height of number edit container */
    private int mNumberEditHeight = -1;

    private NumberEditContainer mNumberEditContainer;

    private View mNumberEditView;

    /** Need to store this information, don't want to look the container up again */
    private boolean mNumberEditNotFound = false;

    public KeypadContainerLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public KeypadContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public KeypadContainerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        if(attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.KeypadContainerLayout, defStyle, 0);
            // A missing swipe direction keeps vertical.
            mSwipeDirection = a.getInt(R.styleable.KeypadContainerLayout_keypadSwipeDirection, SWIPE_VERTICAL);
            a.recycle();
        }
        Log.i(LOG_TAG, String.format("swipeDir: %d, attrs is null: %b", mSwipeDirection,
                attrs == null));

        //Init anim listeners
        mHideAnimListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // In horizontal mode a finished hide also removes the panel from layout.
                if(mSwipeDirection == SWIPE_HORIZONTAL) {
                    setVisibility(GONE);
                }
                // reverse() reuses the same listener, so a hide that was reversed back to zero
                // also ends here; the non-zero check stops it from reporting onHide.
                if(mOnHiddenListener != null && getTranslation() != 0f) {
                    mOnHiddenListener.onHide();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        mShowAnimListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Likewise, a show reversed back to hidden ends with non-zero translation and does
                // not report onShow.
                if(mOnHiddenListener != null && getTranslation() == 0f) {
                    mOnHiddenListener.onShow();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        //Swiping stuff
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        // ObjectAnimator resolves "yFraction" or "xFraction" to setYFraction/getYFraction or
        // setXFraction/getXFraction on this view, so those setters do the actual movement.
        mHideAnimator = ObjectAnimator.ofFloat(this,
                mSwipeDirection == SWIPE_VERTICAL ? "yFraction" : "xFraction", 0f, 1f);
        mHideAnimator.addListener(mHideAnimListener);
        mShowAnimator = ObjectAnimator.ofFloat(this,
                mSwipeDirection == SWIPE_VERTICAL ? "yFraction" : "xFraction", 1f, 0f);
        mShowAnimator.addListener(mShowAnimListener);

        // Used by the drag-release animations in onTouchEvent; the ObjectAnimators are not given
        // this duration here.
        mAnimDuration = getResources().getInteger(R.integer.keypadAnimDuration);
    }

    private float getTranslation() {
        return mSwipeDirection == SWIPE_VERTICAL ? getTranslationY() : getTranslationX();
    }

    private void setTranslation(float value) {
        if(mSwipeDirection == SWIPE_VERTICAL) {
            setTranslationY(value);
        } else {
            setTranslationX(value);
        }
    }

    /**
     * Hide the panel with animation
     */
    public void hide() {
        hide(true);
    }

    /**
     * Hide the panel
     * @param animate whether to animate
     */
    public void hide(boolean animate) {
        if(mHideAnimator == null || mShowAnimator == null) { //In case!
            init(null, 0);
        }

        if(animate) {
            if(mShowAnimator.isRunning()) {
                // Reversing a running show plays it back toward hidden from its current position.
                mShowAnimator.reverse();
            } else if(getTranslation() == 0f && !mHideAnimator.isRunning()) {
                mHideAnimator.start();
            }

        } else { //instant
            // An instant hide moves the panel fully out and then sets it to GONE in either
            // direction; no listener is notified.
            setFraction(1f);
            setVisibility(GONE);
        }
    }

    public void show() {
        show(true);
    }

    public void show(boolean animate) {
        if(mHideAnimator == null || mShowAnimator == null) { //In case!
            init(null, 0);
        }

        // Made visible before animating so the slide-in can be seen; an instant show just zeroes
        // the translation and notifies no one.
        setVisibility(VISIBLE);

        if(animate) {
            if(mHideAnimator.isRunning()) {
                mHideAnimator.reverse();
            } else if(getTranslation() != 0f && !mShowAnimator.isRunning()) {
                mShowAnimator.start();
            }
        } else { //instant
            setTranslation(0f);
        }
    }

    /**
     * A running animation is reversed; otherwise the current translation decides the direction.
     * This method does not re-create missing animators the way hide and show do.
     */
    public void toggle() {
        if(mShowAnimator.isRunning()) {
            mShowAnimator.reverse();
        } else if(mHideAnimator.isRunning()) {
            mHideAnimator.reverse();
        } else if(getTranslation() == 0f) {
            hide();
        } else {
            show();
        }
    }


    /**
     * Checks if keypad panel is hidden
     * @return true if hidden
     */
    public boolean isHidden() {
        setupNumberContainer();
        // Uses translationY whatever the swipe direction; a value equal to or past the keypad
        // height counts as hidden.
        return getVisibility() == GONE || getTranslationY() >= mKeypadHeight;
    }

    public void setupNumberContainer() {
        // The keypad size is read only while it is still -1, so whatever value it has at that
        // first read (0 before layout) is kept.
        if(mKeypadHeight == -1) { //Re-init if needed
            final View keypad = findViewById(R.id.keypad);
            mKeypadHeight = keypad.getHeight();
            mKeypadWidth = keypad.getWidth();
        }

        if(!mNumberEditNotFound) {
            if(mNumberEditContainer == null) {
                mNumberEditContainer = (NumberEditContainer)findViewById(
                        R.id.number_edit_container);
            }

            if(mNumberEditContainer == null) {
                // The shadow and number edit sizes below are still read in the same call that
                // first finds the container missing.
                mNumberEditNotFound = true;
            }

            if(mShadowView == null) {
                mShadowView = findViewById(R.id.keypad_shadow);
            }

            if(mNumberEditView == null) {
                mNumberEditView = findViewById(R.id.number_edit);
            }

            mShadowHeight = mShadowView != null ? mShadowView.getHeight() : 0;
            mShadowWidth = mShadowView != null ? mShadowView.getWidth() : 0;
            mNumberEditHeight = mNumberEditView != null ? mNumberEditView.getHeight() : 0;
        }
    }

    public float getYFraction() {
        setupNumberContainer();
        // For example, translationY 150 with a keypad height of 300 gives 0.5.
        return getTranslationY() / mKeypadHeight;
    }

    public void setYFraction(float value) {
        // isHidden is checked before the new translation is applied, so a hidden panel becomes
        // visible as soon as the animation asks for any value below 1.
        if(isHidden() && value < 1f) {
            setVisibility(VISIBLE);
        }

        setupNumberContainer();
        // For example, value 0.25 and height 400 gives 100 px; with no measured height a fixed
        // 9999 px offset is used, which moves the panel far along the axis.
        setTranslationY(mKeypadHeight > 0 ? mKeypadHeight * value : 9999f);
    }

    public void setXFraction(float value) {
        if(isHidden() && value < 1f) {
            setVisibility(VISIBLE);
        }

        setupNumberContainer();
        setTranslationX(mKeypadWidth > 0 ? mKeypadWidth * value : 9999f);

        // Reaching the full width hides the panel from layout in horizontal mode, matching the
        // hide listener.
        if(value >= 1f && mSwipeDirection == SWIPE_HORIZONTAL) {
            setVisibility(View.GONE);
        }
    }

    public float getXFraction() {
        setupNumberContainer();
        return getTranslationX() / mKeypadWidth;
    }

    private void setFraction(float value) {
        if(mSwipeDirection == SWIPE_VERTICAL) {
            setYFraction(value);
        } else {
            setXFraction(value);
        }
    }

    /**
     * To make the keypad panel closed with swipe we need to intercept all touch events starting on
     * the panel itself so we won't click on buttons of the panel now.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the panel itself moves under the finger,
                // which would shift view-local coordinates.
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                if(mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                // Each gesture gets a fresh tracker; the previous one is recycled back to the pool
                // first.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = ev.getRawX() - mDownX;
                float deltaY = ev.getRawY() - mDownY;
                mVelocityTracker.addMovement(ev);

                // Only a drag past the touch slop in the positive direction (down, or right) is
                // taken; returning true sends the rest of the gesture to onTouchEvent and cancels
                // the touch for child buttons.
                if((mSwipeDirection == SWIPE_VERTICAL && Math.abs(deltaY) > mSlop && deltaY > 0)
                    || (mSwipeDirection == SWIPE_HORIZONTAL && Math.abs(deltaX) > mSlop && deltaX > 0)) {
                    return true;
                }
        }
        return false;
    }

    /**
     * On touch we need to do the field swipes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        setupNumberContainer();
        float deltaY, velocityY;
        float deltaX, velocityX;
        boolean handled = true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                if(mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                break;

            case MotionEvent.ACTION_CANCEL:
                break;

            case MotionEvent.ACTION_UP:
                if(mVelocityTracker == null) {
                    break;
                }

                deltaY = ev.getRawY() - mDownY;
                deltaX = ev.getRawX() - mDownX;
                mVelocityTracker.addMovement(ev);
                // Units of 1000 give pixels per second, the same unit as the ViewConfiguration
                // fling limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                velocityX = Math.abs(mVelocityTracker.getXVelocity());
                velocityY = Math.abs(mVelocityTracker.getYVelocity());

                final float delta = mSwipeDirection == SWIPE_VERTICAL ? deltaY : deltaX;
                final float velocity = mSwipeDirection == SWIPE_VERTICAL ? velocityY : velocityX;
                final float velocityPerpendicular = mSwipeDirection == SWIPE_VERTICAL ?
                        velocityX : velocityY;

                boolean dismiss = false;
                // Dragging past half the keypad size dismisses it; with a 401 px keypad, integer
                // division gives 200, so a 201 px drag down is enough.
                if(Math.abs(delta) > (mSwipeDirection == SWIPE_VERTICAL ? mKeypadHeight : mKeypadWidth)
                        / 2 && delta > 0) { //The swipe is big enough to dismiss it OR
                    dismiss = true;
                } else if(mMinFlingVelocity <= velocity && velocity <= mMaxFlingVelocity
                        && velocityPerpendicular < velocity && Math.abs(delta) > mSlop
                        && delta > 0) { //It was a fling
                    dismiss = true;
                }

                if(dismiss) {
                    ViewPropertyAnimator anim;
                    if(mSwipeDirection == SWIPE_VERTICAL) { //Hide vertically
                        anim = animate().translationY(mKeypadHeight).setDuration(mAnimDuration);
                    } else { //Hide horizontally
                        anim = animate().translationX(mKeypadWidth).setDuration(mAnimDuration);
                    }

                    if(mHideAnimListener != null) {
                        // The hide listener is attached here as well, so a swipe dismissal reports
                        // onHide in the same way as an animated hide.
                        anim.setListener(mHideAnimListener);
                    }
                    anim.start();
                } else { //Do not dismiss
                    if(mSwipeDirection == SWIPE_VERTICAL) {
                        // animate() returns the same animator for the view, so the listener is
                        // cleared here to stop a hide listener left by an earlier dismissal from
                        // firing on the spring-back.
                        animate().translationY(0f).setDuration(mAnimDuration).setListener(null).start();
                    } else {
                        animate().translationX(0f).setDuration(mAnimDuration).setListener(null).start();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                deltaY = ev.getRawY() - mDownY;
                deltaX = ev.getRawX() - mDownX;
                final float delta2 = mSwipeDirection == SWIPE_VERTICAL ? deltaY : deltaX;
                mVelocityTracker.addMovement(ev);
                if(Math.abs(delta2) > mSlop) {
                    mIsSwiping = delta2 > 0;
                    // Stops parent views from taking over the gesture once the panel is being
                    // dragged.
                    requestDisallowInterceptTouchEvent(true);
                    // Cancel the ongoing touch handling of this view
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    // The cancel carries the current pointer index in the action bits; feeding it
                    // to this method reaches super.onTouchEvent, which clears the pressed state.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (ev.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    // The panel follows the finger but never moves past its shown position;
                    // dragging up or left clamps it at 0.
                    setTranslation(delta2 > 0 ? delta2 : 0f);
                    // Returning true skips super for this move, since the drag is handled here.
                    return true;
                }
                break;
        }
        handled = super.onTouchEvent(ev);
        return handled;
    }


    /********************
     * Listener support *
     ********************/

    public void setOnShowHideListener(OnShowHideListener listener) {
        // Only one listener is kept; a new one replaces it and null stops notifications.
        mOnHiddenListener = listener;
    }

    /**
     * Callbacks fire when an animated or swiped hide or show ends; the instant variants do not
     * call them.
     */
    public interface OnShowHideListener {
        /**
         * Called when it finished showing
         */
        void onShow();

        /**
         * Called when it finished hiding
         */
        void onHide();
    }
}
