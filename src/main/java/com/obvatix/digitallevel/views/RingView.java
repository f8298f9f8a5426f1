/*
 * A square image view whose drawable must be a GradientDrawable ring. Turning it on sets the
 * ring's stroke green after half a second and starts an optional animation. Turning it off cancels
 * a pending run, stops the animation and sets the stroke red. The running flag keeps repeated
 * turnOnIndicator calls from queuing more than one delayed run.
 */
package com.obvatix.digitallevel.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.obvatix.digitallevel.R;

public class RingView extends AppCompatImageView {

    private Runnable blinkRunnable;
    private boolean running;
    private Animation animation;
    private int strokeWidth;
    public RingView(Context context) {
        super(context);
        initView();
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Read once and truncated to whole pixels. Both colours use this width, so only the ring's
        // colour changes between on and off.
        strokeWidth = (int) getResources().getDimension(R.dimen.stroke_width_deathstar_circle);
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // The cast needs the drawable to be a GradientDrawable. The stroke is changed on
                // that drawable itself.
                GradientDrawable drawable = (GradientDrawable) getDrawable();
                drawable.setStroke(strokeWidth, ContextCompat.getColor(getContext(), R.color.circle_green_color));
                if (animation != null) {
                    startAnimation(animation);
                }
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is square at the smaller of the two offered sizes, whatever their modes.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: 300 by 200 offered gives 200 by 200.
        if (width > height) {
            setMeasuredDimension(height, height);
        } else {
            setMeasuredDimension(width, width);
        }
    }

    public void setAnimation(Context context, int resId) {
        animation = AnimationUtils.loadAnimation(context, resId);
    }

    /**
     * Sets the red stroke at once, even if the ring was never turned on, so this call also sets
     * the initial off state.
     */
    public void turnOffIndicator() {
        super.removeCallbacks(blinkRunnable);
        running = false;
        clearAnimation();
        GradientDrawable drawable = (GradientDrawable) getDrawable();
        drawable.setStroke(strokeWidth, ContextCompat.getColor(getContext(), R.color.circle_red_color));
        invalidate();
    }

    public void turnOnIndicator() {
        if (!running) {
            // running stays true after the run fires, so later calls do nothing until
            // turnOffIndicator clears it.
            super.postDelayed(blinkRunnable, 500);
            running = true;
        }
    }
}
