package com.welsafen.softwaresolutions.analyticslogger.di;

import com.welsafen.softwaresolutions.analyticslogger.analytics.SSAnalyticsLogger;

/**
 * What the analytics library's object graph hands out.
 */
public interface AppGraph {
    /**
     * Callers take the analytics logger from the graph through this accessor.
     */
    SSAnalyticsLogger ssAnalyticsLogger();
}
