/*
 * Repeats a step on the looper of the thread that creates the timer: each run calls the step and
 * re-posts itself interval milliseconds later, only while running is true, so clearing running
 * ends the chain.
 */
package com.dorvavex.bstgwanja;

import android.os.Handler;

/**
 * Runs a step every interval while running; the runnable re-posts itself.
 */
public class BlinkTimer {
    final Handler handler = new Handler();
    final long interval;
    boolean running;
    final Runnable runnable;

    public BlinkTimer(final Runnable step) {
        // Default interval of 500 ms.
        this(step, 500L);
    }

    public BlinkTimer(final Runnable step, long interval) {
        this.interval = interval;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    step.run();
                    handler.postDelayed(this, BlinkTimer.this.interval);
                }
            }
        };
    }
}
