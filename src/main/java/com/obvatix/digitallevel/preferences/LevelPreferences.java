/*
 * Stores the level's persistent settings in the app's default SharedPreferences: two calibration
 * offsets, a first-launch flag and the last seen app version. getInstance builds one instance on
 * first use. Each getter returns a fixed default when its key has never been written, and each
 * setter writes one key synchronously.
 */
package com.obvatix.digitallevel.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LevelPreferences {

    private static final String APP_FIRST_OPENED = "APP_FIRST_OPENED";
    private static final String LAST_KNOWN_APP_VERSION = "LAST_KNOWN_APP_VERSION";
    private static final String X_CALIBRATION_KEY = "X_Calibration_Key";
    private static final String Y_CALIBRATION_KEY = "Y_Calibration_Key";

    private static LevelPreferences instance;

    /**
     * This field is static, so every instance shares it. Constructing a new LevelPreferences also
     * replaces the store that the singleton reads.
     */
    private static SharedPreferences sharedPreferences;

    public LevelPreferences(SharedPreferences sharedPreferences) {
        LevelPreferences.sharedPreferences = sharedPreferences;
    }

    public static LevelPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new LevelPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        }
        return instance;
    }

    public String getLastKnownAppVersion() {
        // Returns "1" when no version has been stored, so the result is never null.
        return sharedPreferences.getString(LAST_KNOWN_APP_VERSION, "1");
    }

    public float getXCalibration() {
        // Defaults to 0.0f when unset, and so does the Y getter below.
        return sharedPreferences.getFloat(X_CALIBRATION_KEY, 0.0f);
    }

    public float getYCalibration() {
        return sharedPreferences.getFloat(Y_CALIBRATION_KEY, 0.0f);
    }

    public boolean isAppFirstTimeOpened() {
        // Returns true until setIsAppFirstTimeOpened(false) has been stored.
        return sharedPreferences.getBoolean(APP_FIRST_OPENED, true);
    }

    @SuppressLint("ApplySharedPref")
    public void setIsAppFirstTimeOpened(boolean value) {
        // commit() writes to storage before returning, unlike apply(). The lint warning about that
        // is suppressed on each setter.
        sharedPreferences.edit().putBoolean(APP_FIRST_OPENED, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void setLastKnownAppVersion(String newVersion) {
        sharedPreferences.edit().putString(LAST_KNOWN_APP_VERSION, newVersion).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void setXCalibration(float calibrationX) {
        sharedPreferences.edit().putFloat(X_CALIBRATION_KEY, calibrationX).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void setYCalibration(float calibrationY) {
        sharedPreferences.edit().putFloat(Y_CALIBRATION_KEY, calibrationY).commit();
    }
}
