/*
 * Runs a step again and again on the handler's thread. start queues a tick that runs the step and
 * reposts itself every 500 ms, and stop removes it.
 */
package com.selvilia.bird.sounds.appsmix;

import android.os.Handler;

/** Runs a blink step every half second, from start until stop. */
public class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler();
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        // Clears any pending tick first, so calling start twice keeps one chain of ticks, not two.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
