/*
 * Exercises the accelerometer chain. AccelerometerProvider takes sensor events, keeps the raw x
 * and y, adds calibration offsets, remaps the axes for the display rotation, smooths with a weight
 * of 0.1 and passes x, y and z to a listener. The file also covers the angle calculator and the
 * bounds on the smoother's weight. Readings go straight into onSensorChanged, so no real sensor
 * timing is involved. collect must run first, so that a sensor is registered and the listener is
 * set before beginCollecting.
 */
package com.obvatix.digitallevel.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.obvatix.digitallevel.calculations.TwoPointSensorDataSmoother;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccelerometerProvider provider = AccelerometerProvider.newInstance(context);
    /**
     * The last values handed to the listener; null means nothing was delivered.
     */
    private float[] received;

    private void read(float x, float y, float z) {
        provider.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).build());
    }

    private void collect() throws AccelerometerNotAccessibleException {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer with Robolectric's sensor manager so beginCollecting has a
        // sensor to find.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        provider.setListener((x, y, z, orientation) -> received = new float[] {x, y, z});
        provider.beginCollecting();
    }

    @Test
    public void rawValuesAreKeptBeforeCalibrationAndSmoothedAtOneTenth() throws Exception {
        collect();
        // The offsets apply to x and y respectively; the raw getters below ignore them.
        provider.setCalibration(1f, -2f);
        read(3f, -4f, 10f);
        assertEquals(3f, provider.getLastRawX(), 0f);
        assertEquals(-4f, provider.getLastRawY(), 0f);
        // (3 + 1) * 0.1, and at rotation 0 y is inverted: -(-4 - 2) * 0.1
        assertArrayEquals(new float[] {0.4f, 0.6f, 1f}, received, 1e-6f);
        // The same reading again: 0.1 × 4 + 0.9 × 0.4 = 0.76 for x, 0.6 + 0.54 for y and 1 + 0.9
        // for z. Each output keeps nine tenths of the previous one, starting from zero.
        read(3f, -4f, 10f);
        assertArrayEquals(new float[] {0.76f, 1.14f, 1.9f}, received, 1e-6f);

        provider.stopCollecting();
        received = null;
        // This reading bypasses the sensor manager, so the null check shows that the provider
        // itself ignores events after stopCollecting.
        read(3f, -4f, 10f);
        assertNull(received);
    }

    @Test
    public void axesFollowTheDisplayRotation() throws Exception {
        collect();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With input x = 1, y = 2 and no calibration, the outputs are (x, −y) at 0°, (−y, −x) at
        // 90°, (−x, y) at 180° and (y, x) at 270°.
        float[][] expected = {{1f, -2f}, {-2f, -1f}, {-1f, 2f}, {2f, 1f}};
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(windowManager.getDefaultDisplay()).setRotation(rotations[i]);
            // A new provider for each rotation starts its smoothing from zero, so the listener's ×
            // 10 exactly undoes the first 0.1 step.
            AccelerometerProvider fresh = AccelerometerProvider.newInstance(context);
            fresh.setListener((x, y, z, orientation) -> received = new float[] {x * 10, y * 10});
            fresh.beginCollecting();
            fresh.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {1f, 2f, 0f}).build());
            assertArrayEquals("rotation " + i, expected[i], received, 1e-5f);
        }
    }

    @Test
    public void angleSignFollowsYAndClampsAtOneG() {
        AccelerometerAngleCalculator calculator = new AccelerometerAngleCalculator();
        // 4.903325 is half of standard gravity, so the angle is asin(0.5) = 30°. A negative y
        // gives the positive sign.
        calculator.onAccelerationUpdate(4.903325f, -1f);
        assertEquals(30f, calculator.getXAngleInDegrees(), 0f);
        calculator.onAccelerationUpdate(4.903325f, 1f);
        assertEquals(-30f, calculator.getXAngleInDegrees(), 0f);
        // −25 is beyond one g, and the expected angle stops at −90 instead of having no arcsine.
        calculator.onAccelerationUpdate(-25f, -1f);
        assertEquals(-90f, calculator.getXAngleInDegrees(), 0f);
    }

    @Test
    public void smootherWeightMustLieBetweenZeroAndOne() {
        assertThrows(IllegalArgumentException.class, () -> new TwoPointSensorDataSmoother(-0.01f));
        assertThrows(IllegalArgumentException.class, () -> new TwoPointSensorDataSmoother(1.01f));
        // Weight 1 returns the first argument and weight 0 the second, so both ends of the range
        // are accepted.
        assertEquals(5f, new TwoPointSensorDataSmoother(1f).getFiltered(5f, 3f), 0f);
        assertEquals(3f, new TwoPointSensorDataSmoother(0f).getFiltered(5f, 3f), 0f);
    }
}
