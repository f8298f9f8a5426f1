package com.obvatix.digitallevel.utils;

/**
 * Turns a version name such as "2.6" into a number that can be compared, here 2.6.
 */
public class VersionNameUtils {

    public static double getVersionNameAsDouble(String versionName) {
        // A name that is not one decimal number, such as "2.6.1", throws NumberFormatException.
        return Double.parseDouble(versionName);
    }
}
