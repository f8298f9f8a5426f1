/*
 * Holds one-letter string constants named for product colours.
 */
package com.welsafen.softwaresolutions.analyticslogger.analytics;

public class AnalyticsActionSegment {
    public static final String PRODUCT_COLOR_RED= "R";
    public static final String PRODUCT_COLOR_ORANGE = "O";
}
