/*
 * Holds fixed display names for the screens and pop-ups where a tracked user action takes place.
 */
package com.obvatix.digitallevel.googleAnalytics.action;

public class AnalyticsActionLocation {

    public static final String WELSAFEN_LEVEL = "WELSAFEN Level";
    public static final String CALIBRATE_LEVEL_POP_UP = "Calibrate Level Pop-up";
    public static final String MENU = "Menu";
    public static final String SETTINGS = "Settings";
    public static final String CAMERA_DASHBOARD = "Camera Dashboard";
    public static final String CAMERA_PERMISSION_POP_UP = "Camera Permission Pop-up";

}
