/*
 * Draws a bubble that moves away from the screen centre in proportion to the x and y readings,
 * scaled so a reading equal to the sensitivity reaches the edge of the crosshair. Each
 * updateLevelUI call measures view half sizes, sets the beep delay, moves the bubble and switches
 * the centred indicators. The same 0.15 radial threshold drives both the beep provider's centred
 * flag and the flashing indicators. A mute toggle starts or stops the beep provider, logs an
 * analytics event and saves its state to SharedPreferences, which onCreateView reads back.
 * onResume and onPause restart or stop beeping only while unmuted. Completed indicator animations
 * log a level-surface event at most once per DELAY seconds.
 */
package com.obvatix.digitallevel.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsAction;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategory;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategoryType;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsLabel;
import com.obvatix.digitallevel.R;
import com.obvatix.digitallevel.googleAnalytics.AnalyticsLogger;
import com.obvatix.digitallevel.providers.BeepProvider;
import com.obvatix.digitallevel.views.IndicatorView;
import com.obvatix.digitallevel.views.RingView;

public class DeathStarFragment extends AbstractLevelFragment {

    public static final String TAG = "Death Star View";
    /**
     * In seconds; it is multiplied by 1000 before being compared with System.currentTimeMillis().
     */
    public static final int DELAY = 10;
    /**
     * Sensor reading that moves the bubble by a full crosshair half size and gives the full 800 ms
     * beep delay.
     */
    private final float sensitivity = 5;
    private BeepProvider beepProvider;
    private IndicatorView indicatorBubble;
    private RingView crosshairView;
    private int bubbleHalfHeight;
    private int bubbleHalfWidth;
    private int crosshairHalfHeight;
    private int crosshairHalfWidth;
    private ImageView muteButton;
    private AnalyticsLogger analyticsLogger;
    /**
     * Replaced in onCreateView by the saved preference, which also defaults to true.
     */
    private boolean muted = true;
    /**
     * Starts at 0, so the first completed animation always passes the throttle check.
     */
    private long lastLogTime;


    public static DeathStarFragment newInstance() {
        return new DeathStarFragment();
    }

    public DeathStarFragment() {
        // Required empty public constructor
    }

    /**
     * Offsets are measured from the display's midpoint, and the bubble's half size is subtracted
     * so its centre lands on the target; e.g. display width 1080, x 2.5, crosshair half width 200
     * and bubble half width 30 give 540 + 100 - 30 = 610.
     */
    private void moveBubble(float x, float y) {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) indicatorBubble.getLayoutParams();

        // Reads are the same, but its dimensions depend on x,y
        float totalX = (x / sensitivity) * crosshairHalfWidth;
        float totalY = (y / sensitivity) * crosshairHalfHeight;

        layoutParams.leftMargin = (mDisplay.getWidth() / 2) + (int)totalX - bubbleHalfWidth;
        layoutParams.topMargin = (mDisplay.getHeight() / 2) + (int)totalY - bubbleHalfHeight;

        indicatorBubble.setLayoutParams(layoutParams);
        indicatorBubble.invalidate();
    }

    /**
     * Lazy way to get all of the half sizes
     */
    private void measureHalfSizes() {
        // Zero means not yet measured; a view reports 0 size before layout, so each field is
        // retried on every call until it becomes non-zero, and the shift by one halves it.
        if (bubbleHalfHeight == 0) {
            bubbleHalfHeight = (indicatorBubble.getHeight() >> 1);
        }
        if (bubbleHalfWidth == 0) {
            bubbleHalfWidth = (indicatorBubble.getWidth() >> 1);
        }
        if (crosshairHalfHeight == 0) {
            crosshairHalfHeight = (crosshairView.getHeight() >> 1);
        }
        if (crosshairHalfWidth == 0) {
            crosshairHalfWidth = (crosshairView.getWidth() >> 1);
        }
    }

    private void updateBeepDelay(float x, float y) {
        // Delay grows with distance from level, e.g. x 3, y 4 gives 5 / 5 * 800 = 800 ms,
        // so beeps get faster near centre.
        float magnitude = (float) (Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) / sensitivity);
        final float MAX_DELAY_MILLI = 800;
        // The delay is not capped, so x 6 and y 8 give 2 × 800 = 1600 ms.
        float beepDelay = magnitude * MAX_DELAY_MILLI;

        beepProvider.setDelayMillis((long) beepDelay, isCentered(x, y));
    }

    /**
     * Checking to see if the device is centered within a certain tolerance. The tolerance is represented by the sensor value
     */
    private boolean isCentered( float x, float y ) {
        // Uses the radial distance in raw sensor units; x 0.1 and y 0.1 give about 0.141, which
        // counts as centred.
        boolean isCentered = false;
        double delta = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        if (delta < 0.15) {
            isCentered = true;
        }

        return isCentered;

    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_death_star, container, false);

        indicatorBubble = view.findViewById(R.id.deathstar_bubble);
        crosshairView = view.findViewById(R.id.deathstar_crosshair);
        crosshairView.setAnimation(getActivity(), R.anim.deathstar_pulse);

        analyticsLogger = AnalyticsLogger.getInstance(getActivity());

        /**
         * Creating beep provider with the indicator bubble
         */
        beepProvider = new BeepProvider(indicatorBubble);

        muteButton = view.findViewById(R.id.button_mute);

        muteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageView button = (ImageView)v;

                // muted still holds the state from before the click, so a muted level starts
                // beeping here and the flag is flipped afterwards.
                if (muted) {
                    beepProvider.start();
                    button.setImageResource(R.drawable.ic_button_sound);

                } else {
                    beepProvider.stop();
                    button.setImageResource(R.drawable.ic_button_sound_muted);
                }
                // toggle
                muted ^= true;

                // Runs after the toggle, so muted now holds the new state.
                if(muted) {
                    analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Turn Sound Off"),
                                             new AnalyticsAction("Menu", null, "Mute-Click"),
                                             new AnalyticsLabel(null,null,null,null),
                                             true);
                }
                else{
                    analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.P, "Turn Sound On"),
                                             new AnalyticsAction("Menu", null, "Unmute-Click"),
                                             new AnalyticsLabel(null,null,null,null),
                                             true);
                }

                SharedPreferences prefs = v.getContext().getSharedPreferences( "mutedPreference", Context.MODE_PRIVATE);
                // commit writes synchronously on this thread, and the saved value is what
                // onCreateView restores.
                prefs.edit().putBoolean( "mutedPreference", muted ).commit();
            }
        });

        SharedPreferences prefs = container.getContext().getSharedPreferences( "mutedPreference", Context.MODE_PRIVATE);
        // Restored before onResume runs, so an unmuted saved state starts the beep provider there.
        muted = prefs.getBoolean( "mutedPreference", true );

        if (indicatorBubble != null) {
            indicatorBubble.setOnAnimationCompletedListener(new IndicatorView.OnAnimationCompletedListener() {
                @Override
                public void onAnimationCompleted() {
                    // Throttles logging to at most one event per DELAY seconds, however often the
                    // pulse animation completes.
                    if (lastLogTime + DELAY * 1000L < System.currentTimeMillis()) {
                        analyticsLogger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.I,
                                                 "Level Surface"),
                                                 new AnalyticsAction( null, null, "LevelSurfaceFaceUp"),
                                                 new AnalyticsLabel(null,null,null,null),
                                                 false );
                        lastLogTime = System.currentTimeMillis();

                    }
                }
            });
        }

        // If the user has already muted, then need to reload it
        if ( muted == false ) {
            muteButton.setImageResource(R.drawable.ic_button_sound);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops beeping only when it was started, mirroring onResume.
        if (muted == false) {
            beepProvider.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (muted == false) {
            beepProvider.start();
        }
    }

    /**
     * Fades the mute button back in over 60 ms after onTakeScreenshotStarted hid it.
     */
    public void onTakeScreenshotEnded() {
        // Set the mute button back to visible
        ViewCompat.animate(muteButton)
                .setDuration( 60L)
                .alpha(1.0f)
                .start();
    }

    public void onTakeScreenshotStarted() {
        // Take the view off of the screen
        ViewCompat.animate(muteButton)
                .setDuration( 0)
                .alpha(0.0f)
                .start();
    }

    /**
     * Lazy way to update Death Star level UI
     */
    @Override
    public void updateLevelUI(float x, float y, float z, float roll, float pitch) {
        // Half sizes must be measured before updateBeepDelay and moveBubble, since moveBubble's
        // margins depend on them.
        indicatorBubble.setVisibility(View.VISIBLE);

        // need the half sizes for setting the margins appropriately
        measureHalfSizes();

        updateBeepDelay(x, y);
        moveBubble(x, y);

        // Flash when centered
        updateIndicators(x, y);
    }

    /**
     * Uses the same isCentered threshold as the beep provider's centred flag, so the flashing and
     * the beeping agree.
     */
    private void updateIndicators(float x, float y) {
        if (isCentered(x, y)) {
            indicatorBubble.turnOnIndicator();
            crosshairView.turnOnIndicator();
        } else {
            indicatorBubble.turnOffIndicator();
            crosshairView.turnOffIndicator();
        }
    }
}
