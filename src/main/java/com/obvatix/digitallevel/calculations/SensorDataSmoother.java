package com.obvatix.digitallevel.calculations;

/**
 * Contract for blending a new sensor reading with the previous output; argument 0 is the current
 * value and argument 1 the previous one.
 */
public interface SensorDataSmoother {

    /**
     * Returns the filtered/smoothed sensor data
     * based on the current and previous sensor data.
     * Example usage: if filter weight is 0.8, and current is 0.0 and previous is 1.0 then
     * filtered value is (0.0 * 0.8 + 1.0 * (1.0 - 0.8)) = 0.2
     *
     * @param currentAndPreviousSensorData data containing current sensor data, and previous sensor data
     * @return smoothed sensor data
     */
    float getFiltered(float... currentAndPreviousSensorData);

}
