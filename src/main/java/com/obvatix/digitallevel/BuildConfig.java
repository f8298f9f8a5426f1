package com.obvatix.digitallevel;

/**
 * Build switches read by the app. Analytics events are sent only while GOOGLE_ANALYTICS_ENABLED is
 * true.
 */
public final class BuildConfig {
    public static final boolean GOOGLE_ANALYTICS_ENABLED = true;
}
