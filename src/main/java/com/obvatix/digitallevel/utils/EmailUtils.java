package com.obvatix.digitallevel.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the apps that take feedback: an email draft, or the store page of a package.
 */
public class EmailUtils {

    public static void openFeedbackEmailIntent(Activity activity, String subject) {
        // A bare mailto: URI with ACTION_SENDTO offers only email apps and fills in no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(intent);
    }

    public static void openPlayStore(Activity activity, String packageName) {
        // The web address opens the store app where one is installed, or else the browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        // The test reads the package name back as the id query parameter.
        activity.startActivity(intent);
    }
}
