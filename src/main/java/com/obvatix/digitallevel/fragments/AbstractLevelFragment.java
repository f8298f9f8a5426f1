/*
 * Base for the level screens: onCreate caches the window's default display so subclasses can place
 * views against screen size, and the class declares the sensor-update and tag hooks each screen
 * supplies.
 */
package com.obvatix.digitallevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

public abstract class AbstractLevelFragment extends Fragment {

    protected Display mDisplay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
    }

    public abstract void updateLevelUI(float sensorX, float sensorY, float sensorZ, float degreesRoll, float degreesPitch);

    public abstract String getFragmentTag();

}
