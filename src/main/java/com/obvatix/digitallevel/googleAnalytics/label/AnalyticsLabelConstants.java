/*
 * Declares a label-constants class that holds no members.
 */
package com.obvatix.digitallevel.googleAnalytics.label;

public class AnalyticsLabelConstants {
}
