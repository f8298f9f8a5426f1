/*
 * Shows device roll as a rotated horizon line plus a degree label, updated on each updateLevelUI
 * call, which uses only the roll. The label is clamped to ±90 with a ">" or "<" prefix when the
 * roll exceeds that range. The indicator pulses only when roll is exactly zero. onCreateView must
 * run first, since it binds the views and the analytics logger. Completed pulse animations log a
 * level-surface event at most once per DELAY seconds.
 */
package com.obvatix.digitallevel.fragments;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsAction;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategory;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategoryType;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsLabel;
import com.obvatix.digitallevel.R;
import com.obvatix.digitallevel.googleAnalytics.AnalyticsLogger;
import com.obvatix.digitallevel.views.IndicatorView;

public class HorizonFragment extends AbstractLevelFragment {

    public static final String TAG = "Horizon Lvl View";
    /**
     * Only limits the label text; the line itself still rotates by the full roll.
     */
    private final float maxAngle = 90;
    private IndicatorView horizonIndicator;
    private TextView degreesText;
    private LinearLayout horizonLayout;
    /**
     * Seconds between analytics events, converted to milliseconds in the throttle check.
     */
    public static final int DELAY = 10;
    private long lastLogTime;
    private AnalyticsLogger analyticsLogger;

    public HorizonFragment() {
        // Required empty public constructor
    }

    public static HorizonFragment newInstance() {
        HorizonFragment fragment = new HorizonFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_horizon, container, false);
        horizonIndicator = view.findViewById(R.id.horizon_red);
        horizonLayout = view.findViewById(R.id.horizon_layout);
        degreesText = view.findViewById(R.id.horizon_degrees);
        horizonIndicator.setAnimation(getActivity(), R.anim.horizon_pulse);
        analyticsLogger = AnalyticsLogger.getInstance(getActivity());


        if (horizonIndicator != null) {
            horizonIndicator.setOnAnimationCompletedListener(new IndicatorView.OnAnimationCompletedListener() {
                @Override
                public void onAnimationCompleted() {
                    // lastLogTime starts at 0, so the first completed animation logs; later ones
                    // within DELAY seconds are ignored.
                    if (lastLogTime + DELAY * 1000L < System.currentTimeMillis()) {
                        lastLogTime = System.currentTimeMillis();
                        analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.I,
                                                 "Level Surface"),
                                                 new AnalyticsAction( null, null, "LevelSurface"),
                                                 new AnalyticsLabel(null,null,null,null),
                                                 false);
                    }
                }
            });
        }

        return view;
    }

private void updateIndicator(float roll) {
    // With a tolerance of 0 the range check passes only for a roll of exactly 0.0 or -0.0.
    float errorTolerance = 0;
    if (roll <= errorTolerance && roll >= -errorTolerance) {
        horizonIndicator.turnOnIndicator();
    } else {
        horizonIndicator.turnOffIndicator();
    }
}

    private void rotateHorizon(float roll) {

        /***************Rotating Horizon Line***********/
        // Create matrix to modify the horizon line
        Matrix rotation = new Matrix();
        // Rotates around the horizontal middle of the view's top edge, by the roll in degrees.
        rotation.postRotate(roll, horizonIndicator.getWidth() >> 1, 0.0f);
        // A fresh Matrix each call means rotations never accumulate across updates.
        int scale_width = 100;
        int scale_height = 1;
        // preScale puts the scale before the rotation set above, so the image is first stretched
        // 100 times horizontally and then rotated about the view's top-centre point.
        rotation.preScale(scale_width, scale_height);
        horizonIndicator.setImageMatrix(rotation);
        // Invalidates the parent layout so it redraws the rotated line.
        horizonLayout.invalidate();
        /*************Done Rotating Horizon Line**********/
    }

    private void updateDegreesText(float roll) {

        float displayAngle = roll;
        String greaterOrLess = "";

        // e.g. roll 120 shows "> 90º" and roll -100 shows "< -90º"; roll 12.4 shows " 12º", since
        // the prefix is empty but the separating space is kept.
        if (displayAngle > maxAngle) {
            displayAngle = maxAngle;
            greaterOrLess = ">";
        }
        else if(displayAngle < -maxAngle) {
            displayAngle = -maxAngle;
            greaterOrLess = "<";

        }
        // %.0f rounds the angle to whole degrees.
        degreesText.setText(String.format("%s %.0f\u00ba", greaterOrLess, displayAngle));
    }

    @Override
    public void updateLevelUI(float x, float y, float z, float roll, float pitch) {

        updateDegreesText(roll);
        rotateHorizon(roll);
        updateIndicator(roll);
    }

}
