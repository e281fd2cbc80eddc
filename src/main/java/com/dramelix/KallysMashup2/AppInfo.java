package com.dramelix.KallysMashup2;

import android.content.Context;

/**
 * The app's name, as its manifest label gives it.
 */
public class AppInfo {

    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
