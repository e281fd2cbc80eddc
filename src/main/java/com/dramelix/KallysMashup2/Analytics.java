package com.dramelix.KallysMashup2;

import android.content.Context;

/**
 * Whether usage statistics are on. Nothing is sent anywhere; the about screen tells the user.
 */
public class Analytics {

    private static boolean enabled = true;

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
