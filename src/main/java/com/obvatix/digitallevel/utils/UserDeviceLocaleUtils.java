package com.obvatix.digitallevel.utils;

import java.util.Locale;

/**
 * Reports the device locale as the culture sent with analytics events, for example "en-US".
 */
public class UserDeviceLocaleUtils {

    public static String getDeviceCultureForGoogleAnalytics() {
        // The default locale is read on every call, so a locale change shows up in the next event.
        return Locale.getDefault().toLanguageTag();
    }
}
