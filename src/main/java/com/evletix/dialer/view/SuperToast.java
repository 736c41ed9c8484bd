/*
 * Builds a horizontal bar holding a weighted text view, optionally followed by a button, and adds
 * it to the bottom of the activity's content frame. show posts the hide runnable on the bar for
 * the duration, and a button click runs the same runnable before calling the caller's listener.
 * The setters return this for chaining, and the context given to createToast must be an activity.
 */
package com.evletix.dialer.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A message bar over the bottom of the activity's window, which, unlike a system toast, can hold
 * a button. It goes away after its duration or when its button is pressed.
 */
public class SuperToast {
    private static final int DEFAULT_DURATION = 3000;
    private final Activity mActivity;
    private final LinearLayout mView;
    private final int mDuration;
    /**
     * Checking the parent first makes a second run harmless, as when the timer fires after the
     * button has already removed the bar.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
    };

    private SuperToast(Activity activity, int textResId, int duration) {
        mActivity = activity;
        mDuration = duration;
        mView = new LinearLayout(activity);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(0xee303030);
        // 12 dp of padding in pixels: at density 2.0 that is 24.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        mView.setPadding(padding, padding, padding, padding);
        android.widget.TextView text = new android.widget.TextView(activity);
        text.setText(textResId);
        text.setTextColor(0xffffffff);
        // A width of 0 with weight 1 lets the text take all the space the button leaves.
        mView.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public static SuperToast createToast(Context context, int textResId) {
        return createToast(context, textResId, DEFAULT_DURATION);
    }

    public static SuperToast createToast(Context context, int textResId, int durationMs) {
        // The cast throws ClassCastException for a context that is not an activity.
        return new SuperToast((Activity) context, textResId, durationMs);
    }

    public SuperToast setBackgroundColor(int color) {
        mView.setBackgroundColor(color);
        return this;
    }

    public SuperToast setButton(int textResId, Drawable icon, final View.OnClickListener listener) {
        Button button = new Button(mActivity);
        button.setText(textResId);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding first removes the bar before the listener runs; the timed hide still
                // pending later finds no parent and does nothing.
                mHide.run();
                listener.onClick(view);
            }
        });
        mView.addView(button);
        return this;
    }

    public void show() {
        FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
        // show can run only once per instance, since a view that already has a parent cannot be
        // added again.
        content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mView.postDelayed(mHide, mDuration);
    }

    public void showDelayed(long delayMs) {
        // Posting on the decor view delays the show by delayMs milliseconds on the UI thread.
        mActivity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, delayMs);
    }
}
