package com.obvatix.digitallevel.providers;

/**
 * Remaps accelerometer axes so X and Y follow the screen rather than the device's natural
 * orientation.
 */
class OrientationCorrector {
    private static final int X = 0;
    private static final int Y = 1;

    private static final int INVERT = -1;
    private static final int NONINVERT = 1;

    // xMultiplier, yMultiplier, xIndex, yIndex, one row per display rotation
    private static final int[][] ORIENTATION_AXES = {
            {NONINVERT, INVERT, X, Y},
            {INVERT, INVERT, Y, X},
            {INVERT, NONINVERT, X, Y},
            {NONINVERT, NONINVERT, Y, X},
    };

    /**
     * Copy of the incoming sample, so swapping axes does not read a value already overwritten.
     */
    private float[] lastValues = new float[3];

    /**
     * Changes the values array to match the orientation of the device
     *
     * @param values            The values from an AccelerometerEvent
     * @param rotationAxisIndex The rotation of the default display
     */
    public synchronized void correctForOrientation(float[] values, int rotationAxisIndex) {
        System.arraycopy(values, 0, lastValues, 0, 3);

        // Swap and invert the X and Y axes according to the display rotation
        int[] rotationAxisArray = ORIENTATION_AXES[rotationAxisIndex];
        // Example for rotation 1: new X is minus the old Y and new Y is minus the old X.
        values[X] = rotationAxisArray[0] * lastValues[rotationAxisArray[2]];
        values[Y] = rotationAxisArray[1] * lastValues[rotationAxisArray[3]];
    }
}
