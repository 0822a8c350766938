/*
 * Repeats a callback on the main thread every 500 ms: start schedules the loop, which runs the
 * tick and reschedules itself, until stop removes it.
 */
package com.ixlevan.usakentucky;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread until stopped, e.g. to blink a label.
 */
public class BlinkController {

    /** Time between two ticks. */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or restarts if already ticking. */
    public void start() {
        // Clearing first keeps a second start from running two loops at double rate; the first
        // tick comes one interval later.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    /** Stops ticking; a tick that already ran is not undone. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
