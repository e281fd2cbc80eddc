/*
 * Static helpers: getVersionName reads the installed package's version name and gives an empty
 * string when the package manager can't find the package, and start forwards the intent to the
 * context.
 */
package com.dramelix.KallysMashup2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Starts the app's screens and tells the app's version.
 */
public class ActivityLauncher {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void start(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
