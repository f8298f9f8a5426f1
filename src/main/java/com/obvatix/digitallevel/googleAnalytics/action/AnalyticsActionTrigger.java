/*
 * Holds fixed string names for user actions and app events that are sent as analytics triggers.
 * Most of them end in "-Click"; the surface-level and app-lifecycle entries do not.
 */
package com.obvatix.digitallevel.googleAnalytics.action;

public class AnalyticsActionTrigger {

    /**
     * Opposite actions are kept in pairs, one constant for each direction of a toggle.
     */
    public static final String EVENT_MUTE_CLICK = "Mute-Click";
    public static final String EVENT_UNMUTE_CLICK = "Unmute-Click";

    public static final String LEVEL_UNLOCK = "UnlockLevel-Click";
    public static final String LEVEL_LOCK = "LockLevel-Click";

    public static final String ROTATE_TO_PORTRAIT = "RotateToPortrait-Click";
    public static final String ROTATE_TO_LANDSCAPE = "RotateToLandscape-Click";

    public static final String END_USER_LICENSE_AGREEMENT = "EndUserLicenseAgreement-Click";
    public static final String RATE_AND_REVIEW_APP = "RateAndReview-Click";
    public static final String SEND_FEEDBACK = "SendFeedback-Click";

    public static final String CALIBRATE_CLICK = "Calibrate-Click";
    public static final String CALIBRATE_LEVEL = "CalibrateLevel-Click";

    public static final String CHANGE_TO_TYPE_HORIZON = "ChangeToTypeHorizon-Click";
    public static final String CHANGE_TO_TYPE_VIAL = "ChangeToTypeVial-Click";

    public static final String CAMERA_ON = "CameraOn-Click";
    public static final String CAMERA_OFF = "CameraOff-Click";

    public static final String CAPTURE_IMAGE = "CaptureImage-Click";

    /**
     * These generic button triggers carry no feature name, unlike the feature-specific triggers
     * above.
     */
    public static final String ALLOW = "Allow-Click";
    public static final String DENY = "Deny-Click";
    public static final String CANCEL = "Cancel-Click";

    /**
     * These two, and the two app-lifecycle triggers below, lack the "-Click" suffix that the rest
     * use.
     */
    public static final String LEVEL_SURFACE = "LevelSurface";
    public static final String LEVEL_SURFACE_FACE_UP = "LevelSurfaceFaceUp";

    public static final String EVENT_APP_FIRST_OPENED = "App-First-Opened";
    public static final String EVENT_APP_UPDATE = "App-Update";
}
