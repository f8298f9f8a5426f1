/*
 * Holds fixed human-readable category names for analytics events, one for each user-facing feature
 * such as sound, locking, rotation, camera and calibration. The values are space-separated words,
 * unlike the hyphenated action triggers.
 */
package com.obvatix.digitallevel.googleAnalytics.category;

public class AnalyticsCategoryDescription {

    public static final String TURN_SOUND_ON = "Turn Sound On";
    public static final String TURN_SOUND_OFF = "Turn Sound Off";
    public static final String UNLOCK = "Unlock Level";
    public static final String LOCK = "Lock Level";
    public static final String ROTATE_SCREEN_PORTRAIT = "Rotate Screen Portrait";
    public static final String ROTATE_SCREEN_LANDSCAPE = "Rotate Screen Landscape";
    public static final String VIEW_LICENSE_AGREEMENT = "View License Agreement";
    public static final String RATE_APP = "Rate App";
    public static final String SEND_FEEDBACK = "Send Feedback";
    public static final String CALIBRATE_LEVEL = "Calibrate Level";
    public static final String CHANGE_LEVEL_TYPE = "Change Level Type";
    public static final String TURN_CAMERA_ON = "Turn Camera On";
    public static final String TURN_CAMERA_OFF = "Turn Camera Off";
    public static final String CAPTURE_IMAGE = "Capture Image";
    public static final String CAMERA_PERMISSION = "Camera Permission";

    /**
     * Unlike most entries above, these two categories have no matching opposite.
     */
    public static final String LEVEL_SURFACE = "Level Surface";
    public static final String DOWNLOAD_APP = "Download App";
}
