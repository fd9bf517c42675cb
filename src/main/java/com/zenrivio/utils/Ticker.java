package com.zenrivio.utils;

import android.os.Handler;

import com.zenrivio.android.concurrent.BackgroundExecutor;

/**
 * A repeating timer on the background handler: start calls onStart, each tick that onStart or
 * onTick schedules calls onTick, stop cancels the next tick and calls onStop.
 */
public abstract class Ticker {
    /** The tick interval in milliseconds. */
    protected long interval;
    private final Handler handler = BackgroundExecutor.getHandler();
    private boolean running = false;

    /** Schedules the next tick of the ticker it is handed by. */
    public final class Scheduler {
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                onTick(Scheduler.this);
            }
        };

        public void scheduleNext(long delay) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, delay);
        }
    }

    private final Scheduler scheduler = new Scheduler();

    public synchronized void start() {
        if (!running) {
            running = true;
            onStart(scheduler);
            if (!handler.hasCallbacks(scheduler.tick)) {
                scheduler.scheduleNext(interval);
            }
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            handler.removeCallbacks(scheduler.tick);
            onStop(scheduler);
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    protected abstract void onStart(Scheduler task);

    protected abstract void onTick(Scheduler task);

    protected abstract void onStop(Scheduler task);
}
