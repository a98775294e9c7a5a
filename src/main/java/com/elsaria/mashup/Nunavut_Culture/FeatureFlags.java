package com.elsaria.mashup.Nunavut_Culture;

public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** Setting photos as wallpaper is offered in this app. */
    public static boolean isWallpaperDisabled() {
        // Fixed at false, so callers never see wallpaper disabled.
        return false;
    }
}
