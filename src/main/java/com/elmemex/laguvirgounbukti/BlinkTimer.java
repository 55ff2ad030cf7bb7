/*
 * Schedules a self-reposting tick on the main looper's Handler; start() and stop() control the one
 * pending post that keeps the repetition going.
 */
package com.elmemex.laguvirgounbukti;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable again and again on the main thread, every half second from start() until
 * stop(). A second start() does not run it twice as often.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        // Each tick runs the caller's runnable and then reposts itself, so the loop goes on until
        // removeCallbacks clears the pending post.
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing any pending tick first keeps a single chain alive; the first run comes 500 ms
        // after start(), not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
