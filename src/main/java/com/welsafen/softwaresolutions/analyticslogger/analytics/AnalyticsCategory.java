/*
 * Pairs a category type with a description. logEvent sends the type's enum name as EventType and
 * the description as UserIntention. Neither field changes after construction.
 */
package com.welsafen.softwaresolutions.analyticslogger.analytics;

public class AnalyticsCategory {
    private AnalyticsCategoryType type;
    private String description;

    public AnalyticsCategory(AnalyticsCategoryType type, String description) {
        this.type = type;
        this.description = description;
    }

    public AnalyticsCategoryType getAnalyticsCategoryType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
