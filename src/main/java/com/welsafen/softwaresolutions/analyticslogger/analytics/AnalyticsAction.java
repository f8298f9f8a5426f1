/*
 * Describes where an event happened, what triggered it and its segment. logEvent copies these into
 * the AppLocation, ProductSegment and UserAction bundle entries. Only the segment can change after
 * construction.
 */
package com.welsafen.softwaresolutions.analyticslogger.analytics;

public class AnalyticsAction {
    // where the event happen
    private String location;
    // The product segment Characteristic
    private String segment;
    // what happen
    private String trigger;

    public AnalyticsAction(String location, String segment, String trigger) {
        this.location = location;
        this.segment = segment;
        this.trigger = trigger;
    }

    public String getLocation() {
        return location;
    }

    public String getSegment() {
        return segment;
    }

    public String getTrigger() {
        return trigger;
    }
    public void setSegment(String segment) {
        this.segment = segment;
    }
}
