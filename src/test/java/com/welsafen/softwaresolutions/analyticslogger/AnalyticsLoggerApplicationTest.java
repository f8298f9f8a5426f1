/*
 * Checks AnalyticsLoggerApplication's static component holder. init builds an AppGraph whose
 * ssAnalyticsLogger returns the same instance every time, and setComponent swaps in any graph.
 * Because the holder is static, the order of calls decides which graph later callers see.
 */
package com.welsafen.softwaresolutions.analyticslogger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welsafen.softwaresolutions.analyticslogger.analytics.SSAnalyticsLogger;
import com.welsafen.softwaresolutions.analyticslogger.di.AppGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerApplicationTest {

    @Test
    public void initBuildsGraphWithOneLoggerAndSetComponentReplacesIt() {
        AnalyticsLoggerApplication.init(RuntimeEnvironment.getApplication());
        AppGraph graph = AnalyticsLoggerApplication.getComponent();
        SSAnalyticsLogger logger = graph.ssAnalyticsLogger();
        assertNotNull(logger);
        assertSame(logger, graph.ssAnalyticsLogger());

        // AppGraph takes a lambda, and its null logger makes the swapped graph easy to tell apart.
        AppGraph replacement = () -> null;
        AnalyticsLoggerApplication.setComponent(replacement);
        assertSame(replacement, AnalyticsLoggerApplication.getComponent());
        assertNull(AnalyticsLoggerApplication.getComponent().ssAnalyticsLogger());

        // A later init replaces a graph set by setComponent.
        AnalyticsLoggerApplication.init(RuntimeEnvironment.getApplication());
        assertNotNull(AnalyticsLoggerApplication.getComponent().ssAnalyticsLogger());
    }
}
