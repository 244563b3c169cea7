/*
 * Reads the version code and name of one package from the PackageManager, using a package name
 * kept in static state that initAppConfig must set first; until then both lookups use the empty
 * name.
 */
package com.welmetra.updatelib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppConfig {
    private static final String TAG = "AppConfig";
    private static String mAppPackName = "";
    public static void initAppConfig(String appPackName) {
        mAppPackName = appPackName;
    }

    /**
     * Falls back to -1 when the package is not found; UpdateApkCheck compares this against the
     * server code.
     */
    public static int getVerCode(Context context) {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(mAppPackName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verCode;
    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(mAppPackName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verName;
    }
}
