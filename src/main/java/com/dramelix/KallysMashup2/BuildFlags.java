package com.dramelix.KallysMashup2;

/**
 * Features chosen when the app is built.
 */
public final class BuildFlags {
    // This build offers "set as wallpaper" in the gallery
    private static final boolean WALLPAPER_DISABLED = false;

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
