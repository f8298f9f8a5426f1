/*
 * Holds the event names and bundle keys SSAnalyticsLogger uses. It passes the two event names to
 * Firebase logEvent and stores each field of an event or screen view under one of the keys.
 */
package com.welsafen.softwaresolutions.analyticslogger.analytics;

public class Constants {
    // Firebase Log Event Types
    public static final String LOG_EVENT_TYPE_ANALYTICS = "AnalyticsEvent";

    // App Analytics Logging
    public static final String LOG_EVENT_TYPE_SCREEN_TRACKING = "ScreenTracking";

    // Analytics Custom Event Log Bundle Constants
    public static final String EVENT_TYPE = "EventType";
    /**
     * Carries AnalyticsCategory's description, while EVENT_TYPE carries its type name.
     */
    public static final String INTENTION = "UserIntention";
    public static final String LOCATION = "AppLocation";
    public static final String PRODUCT_SEGMENT = "ProductSegment";
    public static final String USER_ACTION = "UserAction";

    /**
     * These keys hold AnalyticsLabel's fixed fields. An otherKeys entry with the same name
     * overwrites that value in the bundle.
     */
    public static final String PRODUCT_ID = "ProductID";
    public static final String PRODUCT_NAME = "ProductName";
    public static final String CULTURE = "Culture";
    /**
     * DocEventsVersion and ProductCatalog take per-call arguments of logEvent.
     * StandardEventsVersion always gets the constant "1".
     */
    public static final String DOC_EVENTS_VERSION = "DocEventsVersion";
    public static final String STANDARD_EVENTS_VERSION = "StandardEventsVersion";
    public static final String PRODUCT_CATALOG = "ProductCatalog";
    /**
     * The value is "TRUE" or "FALSE", the upper-cased boolean.
     */
    public static final String USER_INTERACTION = "UserInteraction";

    // Analytics screen tracking Log Bundle Constants
    public static final String SCREEN_NAME = "ScreenName";
}
