/*
 * Forwards analytics events to a shared SSAnalyticsLogger, gated by a build flag. getInstance
 * creates one instance wrapping a logger built from the given context on its first call and
 * returns that same instance afterwards. logEvent fills a missing culture on the label from the
 * device locale, then passes category, action and label on with a fixed document version and
 * catalog name.
 */
package com.obvatix.digitallevel.googleAnalytics;

import android.content.Context;

import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsAction;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategory;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsLabel;
import com.welsafen.softwaresolutions.analyticslogger.analytics.SSAnalyticsLogger;
import com.obvatix.digitallevel.BuildConfig;
import com.obvatix.digitallevel.utils.UserDeviceLocaleUtils;

public class AnalyticsLogger {

    public static final String CATALOG_WELSAFEN        = "WELSAFEN";
    public static final String DOC_EVENTS_VERSION_VALUE = "1";

    private SSAnalyticsLogger analyticsLogger;

    private static AnalyticsLogger instance;

    public AnalyticsLogger(SSAnalyticsLogger analyticsLogger) {
        this.analyticsLogger = analyticsLogger;
    }

    public static AnalyticsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsLogger(new SSAnalyticsLogger(context));
        }
        return instance;
    }

    public void logEvent(AnalyticsCategory category, AnalyticsAction action, AnalyticsLabel label, boolean isNonInteractiveEvent) {
        if (BuildConfig.GOOGLE_ANALYTICS_ENABLED) {
            // A culture already set on the label is kept. Only a null culture is replaced, and the
            // replacement changes the caller's label object itself.
            if (label.getCulture() == null) {
                label.setCulture(UserDeviceLocaleUtils.getDeviceCultureForGoogleAnalytics());
            }
            analyticsLogger.logEvent(category, action, label, isNonInteractiveEvent, null, DOC_EVENTS_VERSION_VALUE, CATALOG_WELSAFEN);
        }
    }

    public void logScreenView(String screenViewPath) {
        new StringBuilder().append("logScreenView: ").append(screenViewPath);
    }
}
