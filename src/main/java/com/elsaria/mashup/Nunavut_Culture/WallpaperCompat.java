package com.elsaria.mashup.Nunavut_Culture;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo becomes the wallpaper: through the "set as" chooser, and when no app takes it, the
 * gallery sets it itself through WallpaperManager, since no other fallback handler is registered.
 */
public final class WallpaperCompat {

    private WallpaperCompat() {
    }

    public static boolean useSetAsChooser() {
        return true;
    }

    public static boolean hasFallbackHandler() {
        return false;
    }

    public static void handleFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
