package com.elsaria.mashup.Nunavut_Culture;

import android.content.Context;
import android.content.SharedPreferences;

/** Names the app shows for itself, and the id of the current run of the app. */
public final class DisplayNames {

    /**
     * -1 means no number has been taken yet in this process.
     */
    private static int sessionId = -1;

    private DisplayNames() {
    }

    /** Counts the app's runs: the first call of a process takes the next number. */
    public static synchronized int getSessionId(Context context) {
        if (sessionId == -1) {
            SharedPreferences prefs = context.getSharedPreferences("DisplayNames", Context.MODE_PRIVATE);
            sessionId = prefs.getInt("session", 0) + 1;
            // apply() writes in the background, so the call does not wait for the disk.
            prefs.edit().putInt("session", sessionId).apply();
        }
        return sessionId;
    }

    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
