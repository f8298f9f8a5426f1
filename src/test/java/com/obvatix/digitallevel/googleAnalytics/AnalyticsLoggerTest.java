/*
 * Checks the analytics path from the app's menu and its logger classes down to FirebaseAnalytics,
 * which writes each setUserId, logEvent and setCurrentScreen call as one info line under the tag
 * "FirebaseAnalytics". The tests read those lines back through Robolectric's ShadowLog, so the
 * order of the lines is the order of the calls. A logEvent line prints each bundle entry as "
 * key=value;". The assertions match that exact form, with the leading space and trailing
 * semicolon, so one key cannot match inside a longer one.
 */
package com.obvatix.digitallevel.googleAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obvatix.digitallevel.R;
import com.obvatix.digitallevel.activities.MainActivity;
import com.obvatix.digitallevel.activities.MainActivityTest;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsAction;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategory;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsCategoryType;
import com.welsafen.softwaresolutions.analyticslogger.analytics.AnalyticsLabel;
import com.welsafen.softwaresolutions.analyticslogger.analytics.SSAnalyticsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerTest {

    /**
     * Gathers the messages for that tag in arrival order. ShadowLog keeps them until it is
     * cleared, so counts only make sense after a clear.
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Fails unless the newest line is an event named AnalyticsEvent, so later contains checks
     * never run against a setUserId or screen line.
     */
    private static String lastEvent() {
        List<String> messages = sent();
        String event = messages.get(messages.size() - 1);
        assertTrue(event, event.startsWith("logEvent AnalyticsEvent "));
        return event;
    }

    @Test
    public void lockingTheLevelSendsOneAnalyticsEvent() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing after setup drops whatever the activity logged while it was created, so the
        // count below covers only the lock click.
        ShadowLog.clear();
        MainActivityTest.actionBarMenu(activity).performIdentifierAction(R.id.action_lock, 0);

        // Exactly one user id reset followed by one event; a second event or a missing setUserId
        // changes this count.
        assertEquals(2, sent().size());
        assertEquals("setUserId null", sent().get(0));
        String event = lastEvent();
        // Missing product fields are expected to print as the text "null", because the bundle
        // value is appended as a string.
        for (String parameter : new String[] {"EventType=P", "UserIntention=Lock Level", "AppLocation=Menu",
                "ProductSegment=null", "UserAction=LockLevel-Click", "ProductID=null", "ProductName=null",
                "Culture=en-US", "DocEventsVersion=1", "StandardEventsVersion=1", "ProductCatalog=WELSAFEN",
                "UserInteraction=TRUE"}) {
            assertTrue(parameter, event.contains(" " + parameter + ";"));
        }
    }

    @Test
    public void labelCultureIsKeptAndOtherKeysOverrideFixedKeys() {
        AnalyticsLogger logger = new AnalyticsLogger(new SSAnalyticsLogger(RuntimeEnvironment.getApplication()));
        LinkedHashMap<String, String> otherKeys = new LinkedHashMap<>();
        otherKeys.put("ProductCatalog", "OTHER");
        otherKeys.put("Level", "7");
        // The label's culture de-DE must replace any default, its extra map must win over
        // ProductCatalog and add Level, and the false flag must appear as UserInteraction=FALSE.
        logger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.I, "Level Surface"),
                new AnalyticsAction(null, "R", "LevelSurface"),
                new AnalyticsLabel("id-1", "Level", "de-DE", otherKeys), false);
        String event = lastEvent();
        for (String parameter : new String[] {"EventType=I", "ProductSegment=R", "ProductID=id-1", "Culture=de-DE",
                "ProductCatalog=OTHER", "Level=7", "UserInteraction=FALSE"}) {
            assertTrue(parameter, event.contains(" " + parameter + ";"));
        }
    }

    @Test
    public void userIdIsSetThenClearedAndScreenViewSetsCurrentScreenAndIsLogged() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SSAnalyticsLogger logger = new SSAnalyticsLogger(activity);
        logger.logEvent(new AnalyticsCategory(AnalyticsCategoryType.S, "Rate App"), new AnalyticsAction("Settings", null, "RateAndReview-Click"),
                new AnalyticsLabel(), true, "user-7", "1", "WELSAFEN");
        assertTrue(sent().contains("setUserId user-7"));
        ShadowLog.clear();
        // The screen class printed is "Activity", the simple class name of the plain activity
        // built above, and the three lines must come in this order.
        logger.logScreenView(activity, "Horizon Lvl View", null);
        assertEquals("setUserId null", sent().get(0));
        assertEquals("setCurrentScreen Horizon Lvl View Activity", sent().get(1));
        assertEquals("logEvent ScreenTracking ScreenName=Horizon Lvl View;", sent().get(2));
    }
}
