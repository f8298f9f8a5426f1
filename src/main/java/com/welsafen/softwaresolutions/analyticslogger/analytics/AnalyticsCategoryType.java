/*
 * logEvent sends the constant's name, such as "P", unchanged as EventType.
 */
package com.welsafen.softwaresolutions.analyticslogger.analytics;

public enum AnalyticsCategoryType {
    P,

    S,

    I,

    E;
}
