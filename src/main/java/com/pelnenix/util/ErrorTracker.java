/*
 * Looks up the application's own package info with its meta-data and returns the build version
 * string. If the package cannot be found, it logs the failure and returns null.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the build version that the manifest's meta-data gives.
 */
public class ErrorTracker {

    private static final String TAG = "ErrorTracker";

    private static final String BUILD_VERSION_KEY = "com.pelnenix.bearing.BUILD_VERSION";

    /**
     * @return the build version from the application's meta-data bundle, or null when there is none
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, so it is checked before
            // the key is read.
            return info.metaData == null ? null : info.metaData.getString(BUILD_VERSION_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, e.getMessage());
            return null;
        }
    }
}
