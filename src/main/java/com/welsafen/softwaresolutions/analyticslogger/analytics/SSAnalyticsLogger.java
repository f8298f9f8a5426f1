package com.welsafen.softwaresolutions.analyticslogger.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is used to
 * log custom analytics events and screen views through Firebase Analytics.
 * <p>
 * Right now the default standard events version is 1.
 */
@Singleton
public class SSAnalyticsLogger {
    public static final String TAG = "SSAnalyticsLogger";
    // Standard events version sent with every event
    public static final String STANDARD_EVENTS_VERSION_VALUE = "1";

    private FirebaseAnalytics analytics;
    private boolean debugLogging;

    /**
     * Uses the FirebaseAnalytics instance for this context. Debug logging starts off.
     */
    @Inject
    public SSAnalyticsLogger(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        debugLogging = false;
    }

    /**
     * Log an analytics event
     *
     * @param category              event type and user intention
     * @param action                location, product segment and trigger of the event
     * @param label                 product, culture and any additional keys
     * @param userInteraction       true if the user interacted in someway, false if its a "timed event" demo case
     * @param userId                The current user ID of the app. can be null if not logged in
     * @param docEventsVersionValue single value for doc events version
     * @param productCatalogValue   single value for product catalog
     */
    public void logEvent(AnalyticsCategory category, AnalyticsAction action, AnalyticsLabel label,
                         boolean userInteraction, String userId, String docEventsVersionValue, String productCatalogValue) {

        // Fixed keys go in first, so otherKeys entries with the same name replace them.
        Bundle bundle = new Bundle();
        // category, its type, action and label must be non-null, or this throws
        // NullPointerException.
        bundle.putString(Constants.EVENT_TYPE, category.getAnalyticsCategoryType().name());
        bundle.putString(Constants.INTENTION, category.getDescription());
        bundle.putString(Constants.LOCATION, action.getLocation());
        bundle.putString(Constants.PRODUCT_SEGMENT, action.getSegment());
        bundle.putString(Constants.USER_ACTION, action.getTrigger());

        bundle.putString(Constants.PRODUCT_ID, label.getProductId());
        bundle.putString(Constants.PRODUCT_NAME, label.getProductName());
        bundle.putString(Constants.CULTURE, label.getCulture());

        bundle.putString(Constants.DOC_EVENTS_VERSION, docEventsVersionValue);
        // Always "1", whatever the caller passes.
        bundle.putString(Constants.STANDARD_EVENTS_VERSION, STANDARD_EVENTS_VERSION_VALUE);
        bundle.putString(Constants.PRODUCT_CATALOG, productCatalogValue);
        // Sent as the string "TRUE" or "FALSE", not as a boolean.
        bundle.putString(Constants.USER_INTERACTION, Boolean.toString(userInteraction).toUpperCase());

        if (debugLogging) {
            Log.i(TAG, Constants.EVENT_TYPE + " : " + category.getAnalyticsCategoryType().name());
            Log.i(TAG, Constants.INTENTION + " : " + category.getDescription());
            Log.i(TAG, Constants.LOCATION + " : " + action.getLocation());
            Log.i(TAG, Constants.PRODUCT_SEGMENT + " : " + action.getSegment());
            Log.i(TAG, Constants.USER_ACTION + " : " + action.getTrigger());
            Log.i(TAG, Constants.PRODUCT_ID + " : " + label.getProductId());
            Log.i(TAG, Constants.PRODUCT_NAME + " : " + label.getProductName());
            Log.i(TAG, Constants.CULTURE + " : " + label.getCulture());
            Log.i(TAG, Constants.DOC_EVENTS_VERSION + " : " + docEventsVersionValue);
            Log.i(TAG, Constants.PRODUCT_CATALOG + " : " + productCatalogValue);
            Log.i(TAG, Constants.USER_INTERACTION + " : " + Boolean.toString(userInteraction).toUpperCase());
        }

        // Null or empty otherKeys add nothing. A key or value that is not a String throws
        // ClassCastException.
        if (label.getOtherKeys() != null && !label.getOtherKeys().isEmpty()) {
            Iterator it = label.getOtherKeys().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (debugLogging) {
                    Log.i(TAG, pair.getKey() + " : " + pair.getValue());
                }
                bundle.putString((String) pair.getKey(), (String) pair.getValue());
            }
        }
        // Both branches pass userId through. A null clears any ID set by an earlier call.
        if (userId != null) {
            analytics.setUserId(userId);
        } else {
            analytics.setUserId(null);
        }
        // Every event goes out under the single name AnalyticsEvent. Its kind is carried only in
        // EventType.
        analytics.logEvent(Constants.LOG_EVENT_TYPE_ANALYTICS, bundle);
    }

    /**
     * Log a screen view for analytics purposes
     *
     * @param activity   the activity being shown
     * @param screenName name reported for the screen
     * @param userId     The current user ID of the app. can be null if not logged in
     */
    public void logScreenView(Activity activity, String screenName, String userId) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.SCREEN_NAME, screenName);
        // A null userId clears any ID set by an earlier call.
        if (userId != null) {
            analytics.setUserId(userId);
        } else {
            analytics.setUserId(null);
        }
        // The null keeps the activity's own class as the screen class.
        analytics.setCurrentScreen(activity, screenName, null);
        analytics.logEvent(Constants.LOG_EVENT_TYPE_SCREEN_TRACKING, bundle);
    }
}
