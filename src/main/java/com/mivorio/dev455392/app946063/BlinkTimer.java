/*
 * Repeats a task on the main looper: each tick runs the task and then posts itself again after
 * PERIOD_MS. The first run comes one period after start, not at once, and stop removes the queued
 * tick.
 */
package com.mivorio.dev455392.app946063;

import android.os.Handler;
import android.os.Looper;

/** Runs its task on the main thread every half second from start() until stop(). */
public class BlinkTimer {
    static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starting a running timer restarts its period; it never runs the task twice per tick. */
    public void start() {
        // Removing the queued tick first keeps at most one tick queued, however often start is
        // called.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
