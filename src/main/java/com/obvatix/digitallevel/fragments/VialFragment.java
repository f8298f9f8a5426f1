package com.obvatix.digitallevel.fragments;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvatix.digitallevel.R;

public class VialFragment extends AbstractLevelFragment {

    public static final String TAG = "Vial Lvl View";
    private final float maxAngle = 65;
    private ImageView bubbleImage;
    private int bubbleHalfWidth;
    private TextView bubbleText;

    public static VialFragment newInstance() {
        return new VialFragment();
    }

    public VialFragment() {
        // Required empty public constructor
    }

    private void moveBubble( float x ) {

        // Need to center the bubble accordingly
        // so get the total width of the screen
        int totalWidth = mDisplay.getWidth();

        // Lazy way to verify that the bubble is only
        // making it so far as its own width

        float translatedX = (SensorManager.GRAVITY_EARTH + x) * totalWidth / (SensorManager.GRAVITY_EARTH * 2);

        // Clamps the bubble centre so the whole bubble stays on screen.
        if (translatedX < bubbleHalfWidth) {
            translatedX = bubbleHalfWidth;
        }
        else if(translatedX > mDisplay.getWidth() - bubbleHalfWidth) {
            translatedX = mDisplay.getWidth() - bubbleHalfWidth;
        }
        ViewGroup.MarginLayoutParams vem = (ViewGroup.MarginLayoutParams) bubbleImage.getLayoutParams();
        // Margin is based on the left side, so need to move half its width
        vem.leftMargin = (int) translatedX - bubbleHalfWidth;

        bubbleImage.setLayoutParams(vem);
        bubbleImage.invalidate();

        // Not allowing the bubble to move outside of its view

    }

    /**
     * Lazy measure of the half width of the bubble
     */
    private void measureBubbleHalfWidth() {
        // Measured lazily because the width is 0 until layout; a zero result is retried on the
        // next update.
        if (bubbleHalfWidth == 0) {
            bubbleHalfWidth = bubbleImage.getWidth() >> 1;
        }
    }

    /**
     * Updates angle text on the fragment
     */
    private void updateAngleText(float roll) {
        // Update the angle text
        // Limit the text to 65/-65
        String text = "";
        float angle = roll;
        // Clamped to ±65 with a marker, e.g. -70 shows "< -65º".
        if (angle > maxAngle) {
            angle = maxAngle;
            text += ">";
        }
        else if( angle < -maxAngle ) {
            angle = -maxAngle;
            text += "<";
        }
        // append the angle
        text += " ";
        text += String.format("%.0fº", angle);
        bubbleText.setText(text);
    }


    @Override
    public String getFragmentTag() {
        return TAG;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vial, container, false);
        bubbleImage = view.findViewById(R.id.bubble);
        bubbleText = view.findViewById(R.id.bubble_text);

        return view;
    }

    /**
     * Lazy way to update level UI
     */
    @Override
    public void updateLevelUI(float x, float y, float z, float roll, float pitch) {

        // Must run before moveBubble so the clamp uses the measured width instead of 0.
        measureBubbleHalfWidth();
        updateAngleText(roll);
        moveBubble(x);
    }
}
