/*
 * Reads the device accelerometer and turns each sample into calibrated, display-oriented, smoothed
 * X, Y and Z values for one listener. beginCollecting registers this object with the
 * SensorManager. onSensorChanged then records the raw X and Y, adds the calibration offsets, swaps
 * and inverts axes for the current display rotation, smooths all three axes, feeds X and Y to the
 * angle calculator and notifies the listener. stopCollecting unregisters this object and stops
 * notifications.
 */
package com.obvatix.digitallevel.providers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.obvatix.digitallevel.calculations.SensorDataSmoother;
import com.obvatix.digitallevel.calculations.TwoPointSensorDataSmoother;

public class AccelerometerProvider implements SensorEventListener {
    private final AccelerometerAngleCalculator angleCalculator;
    private float calibrationX;
    private float calibrationY;
    private Sensor sensor;
    private float filteredX;
    private float filteredY;
    private float filteredZ;
    private float lastRawX;
    private float lastRawY;

    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private AccelerometerDataChangedListener listener;

    private final OrientationCorrector orientationCorrector;
    private final SensorDataSmoother smoother;

    public AccelerometerProvider(SensorManager sensorManager, WindowManager windowManager) {
        this.windowManager = windowManager;
        this.sensorManager = sensorManager;

        smoother = new TwoPointSensorDataSmoother();
        orientationCorrector = new OrientationCorrector();
        angleCalculator = new AccelerometerAngleCalculator();
    }

    /**
     * Changes the event's own values array, so every later step sees the calibrated X and Y. Z is
     * left unchanged.
     */
    private void applyCalibration(SensorEvent sensorEvent) {
        sensorEvent.values[0] = sensorEvent.values[0] + calibrationX;
        sensorEvent.values[1] = sensorEvent.values[1] + calibrationY;
    }

    /**
     * Each filtered field is both input and output, so each result depends on the previous sample.
     * All three fields start at 0.
     */
    private void smoothSample(SensorEvent sensorEvent) {
        filteredX = smoother.getFiltered(sensorEvent.values[0], filteredX);
        filteredY = smoother.getFiltered(sensorEvent.values[1], filteredY);
        filteredZ = smoother.getFiltered(sensorEvent.values[2], filteredZ);
    }

    public static AccelerometerProvider newInstance(Context context) {
        return new AccelerometerProvider(
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE),
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE)
        );
    }

    public void beginCollecting() throws AccelerometerNotAccessibleException {
        // Throws instead of registering when the device has no accelerometer, so a caller must
        // handle the checked exception before any data arrives.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            throw new AccelerometerNotAccessibleException("Could not find or open the accelerometer on the device.");
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public float getLastRawX() {
        return lastRawX;
    }

    public float getLastRawY() {
        return lastRawY;
    }

    /**
     * Returns the angle from the most recent sample; before any sample arrives, both accelerations
     * are 0 and this gives 0.
     */
    public float getLastXDegrees() {
        return angleCalculator.getXAngleInDegrees();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Read for each sample, so a rotation change takes effect on the next event. The value
        // indexes the corrector's four-row axis table.
        int displayRotation = windowManager.getDefaultDisplay().getOrientation();
        // Captured before calibration and axis correction, so the raw getters report the sensor's
        // own X and Y.
        lastRawX = event.values[0];
        lastRawY = event.values[1];
        applyCalibration(event);
        // Calibration is added before the axes are swapped, so the offsets apply in the sensor's
        // frame rather than the screen's.
        orientationCorrector.correctForOrientation(event.values, displayRotation);
        smoothSample(event);
        // The angle calculator receives the same smoothed, corrected X and Y that the listener
        // gets.
        angleCalculator.onAccelerationUpdate(filteredX, filteredY);

        // Only notify while collecting; stopCollecting() clears the sensor
        AccelerometerDataChangedListener listener = this.listener;
        if(listener != null && sensor != null) {
            listener.onNewAccelerometerData(filteredX, filteredY, filteredZ, displayRotation);
        }
    }

    public void setCalibration(float x, float y) {
        calibrationX = x;
        calibrationY = y;
    }

    public void setListener(AccelerometerDataChangedListener listener) {
        this.listener = listener;
    }

    public void stopCollecting() {
        // Collection can be restarted by calling beginCollecting again, which looks the sensor up
        // anew.
        sensor = null;
        sensorManager.unregisterListener(this);
    }

    public interface AccelerometerDataChangedListener {
        void onNewAccelerometerData(float x, float y, float z, int orientation);
    }
}
