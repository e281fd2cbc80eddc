package com.dramelix.KallysMashup2;

import android.content.Context;
import android.content.Intent;

/**
 * The system's wallpaper picker, as a fallback for setting a wallpaper. This build neither prefers
 * nor offers it, so the gallery sets the wallpaper through WallpaperManager where the "Set as"
 * chooser cannot start.
 */
public final class WallpaperFallback {
    private static final boolean PREFERRED = false;
    private static final boolean AVAILABLE = false;

    public static boolean isPreferred() {
        return PREFERRED;
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    public static void show(Context context) {
        context.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
