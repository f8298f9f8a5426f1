/*
 * Blends a current reading with a previous one by a fixed weight, giving simple exponential
 * smoothing; the weight defaults to 0.1 and must lie between 0 and 1.
 */
package com.obvatix.digitallevel.calculations;

public class TwoPointSensorDataSmoother implements SensorDataSmoother {

    protected final float mWeight;

    public TwoPointSensorDataSmoother() {
        // default
        mWeight = 0.1f;
    }

    public TwoPointSensorDataSmoother(float weight) {
        if (weight < 0 || weight > 1) {
            throw new IllegalArgumentException("weight must be between 0 and 1.");
        }
        mWeight = weight;
    }

    @Override
    public float getFiltered(float... currentAndPreviousSensorData) {
        // Index 0 is the current value and index 1 the previous; fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        return currentAndPreviousSensorData[0] * mWeight + currentAndPreviousSensorData[1] * (1 - mWeight);
    }

}
