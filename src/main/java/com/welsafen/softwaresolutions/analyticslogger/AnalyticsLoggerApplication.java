/*
 * Keeps one AppGraph in static state. init stores the context and builds the graph through
 * AppComponent.Initializer. getComponent returns null until init or setComponent has run.
 */
package com.welsafen.softwaresolutions.analyticslogger;

import android.content.Context;

import com.welsafen.softwaresolutions.analyticslogger.di.AppComponent;
import com.welsafen.softwaresolutions.analyticslogger.di.AppGraph;

public class AnalyticsLoggerApplication {

    public static AppGraph getComponent() {
        return component;
    }

    private static AppGraph component;

    public static void init(Context ctx) {
        context = ctx;
        component = AppComponent.Initializer.init(ctx);
    }

    /**
     * This replaces whatever init built, and init run afterwards replaces it again.
     */
    public static void setComponent(AppGraph testComponent) {
        component = testComponent;
    }

    private static Context context;
}
