/*
 * Converts the latest X and Y acceleration into a signed tilt angle in whole degrees.
 */
package com.obvatix.digitallevel.providers;

import android.hardware.SensorManager;

public class AccelerometerAngleCalculator {
    private float xAcceleration;
    private float yAcceleration;

    public float getXAngleInDegrees() {
        // Clamping keeps asin defined. For example, 4.9 / 9.80665 ≈ 0.5 gives 30°, and the result
        // is negated to -30 when y is positive.
        float x = Math.min(1.0f, Math.max(this.xAcceleration / SensorManager.STANDARD_GRAVITY, -1.0f));
        return (float) (yAcceleration > 0.0f ? -1 : 1) * Math.round(Math.toDegrees(Math.asin(x)));
    }

    public void onAccelerationUpdate(float xAcceleration, float yAcceleration) {
        this.xAcceleration = xAcceleration;
        this.yAcceleration = yAcceleration;
    }
}
