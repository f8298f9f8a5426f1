/*
 * Shows an image that, half a second after being turned on, tints its drawable green, starts an
 * optional animation and notifies an optional listener. Turning it off cancels a pending tint,
 * stops the animation and removes the tint. The running flag stops repeated turnOnIndicator calls
 * from queuing more than one delayed run until turnOffIndicator resets it.
 */
package com.obvatix.digitallevel.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.obvatix.digitallevel.R;

public class IndicatorView extends AppCompatImageView {

    private Runnable blinkRunnable;
    private boolean running;
    private Animation animation;
    private OnAnimationCompletedListener animationCompletedListener;

    public IndicatorView(Context context) {
        super(context);
        initRunnable();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRunnable();
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRunnable();
    }

    private void initRunnable() {
        this.blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // SRC_ATOP tints only the drawable's drawn pixels. A drawable must already be set.
                getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.circle_green_color), PorterDuff.Mode.SRC_ATOP);
                if (animation != null) {
                    startAnimation(animation);
                }
                // The listener fires when the delayed run starts the tint and animation, not when
                // the animation ends.
                if (animationCompletedListener != null) {
                    animationCompletedListener.onAnimationCompleted();
                }
            }
        };
    }

    /**
     * The loaded animation is only started by the delayed run, so setting it has no visible effect
     * until the indicator turns on.
     */
    public void setAnimation(Context context, int resId) {
        animation = AnimationUtils.loadAnimation(context, resId);
    }

    public void setOnAnimationCompletedListener(OnAnimationCompletedListener listener) {
        this.animationCompletedListener = listener;
    }

    public interface OnAnimationCompletedListener {
        void onAnimationCompleted();
    }

    public void turnOffIndicator() {
        // Removing the pending run means that turning off within 500 ms of turning on never shows
        // the tint.
        super.removeCallbacks(blinkRunnable);
        running = false;
        clearAnimation();
        getDrawable().clearColorFilter();
        invalidate();
    }

    public void turnOnIndicator() {
        if (!running) {
            // running stays true after the run fires, so later calls do nothing until
            // turnOffIndicator.
            super.postDelayed(blinkRunnable, 500);
            running = true;
        }
    }
}
