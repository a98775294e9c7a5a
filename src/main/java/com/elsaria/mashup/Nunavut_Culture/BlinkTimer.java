package com.elsaria.mashup.Nunavut_Culture;

import android.os.Handler;
import android.os.Looper;

/** Runs the given action every interval while running; the owner posts the first tick. */
public class BlinkTimer {

    /**
     * Ticks run on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between ticks.
     */
    final long interval = 500L;
    final Runnable runnable;
    /**
     * Must be true before the first tick for the timer to repeat; clearing it ends the timer after
     * the current tick.
     */
    boolean running;

    public BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    // Reposts itself, so only one chain of ticks exists per first post.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
