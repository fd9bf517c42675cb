/*
 * Runs a task repeatedly on an Android Handler until the returned token's stop is called. The
 * first run is posted at once, and each run schedules the next one after the interval the getter
 * returns at that moment, so the interval can change between runs. A shared AtomicBoolean is the
 * only stop signal.
 */
package com.renratro.android.psscore.utils;

import android.os.Handler;

import com.renratro.psscore.utils.UtcTimesToken;

import java.util.concurrent.atomic.AtomicBoolean;

public class HandlerUtils {

    public static UtcTimesToken runOnHandlerInterval(
            final Handler handler, final Runnable runnable, final Getter<Integer> timerIntervalGetter){
        final AtomicBoolean isStopped = new AtomicBoolean(false);

        Runnable stepRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isStopped.get()){
                    runnable.run();
                    // Later steps go to a new Handler bound to the looper of the thread running
                    // this step, which is the given handler's thread.
                    runOnHandlerIntervalStep(isStopped, new Handler(), runnable, timerIntervalGetter);
                }
            }
        };
        handler.post(stepRunnable);

        return new UtcTimesToken() {
            @Override
            public void stop() {
                isStopped.set(true);
            }
        };
    }

    public static UtcTimesToken runOnHandlerInterval(
            final Handler handler, final Runnable runnable, final int timerIntervalMillis){
        return runOnHandlerInterval(handler, runnable, new Getter<Integer>() {
            @Override
            public Integer get() {
                return Integer.valueOf(timerIntervalMillis);
            }
        });
    }

    static void runOnHandlerIntervalStep(final AtomicBoolean isStopped,
                                         final Handler handler, final Runnable runnable, final Getter<Integer> timerIntervalGetter) {
        Runnable stepRunnable = new Runnable() {
            @Override
            public void run() {
                // After stop, an already queued step still fires but neither runs the task nor
                // schedules another.
                if (!isStopped.get()){
                    runnable.run();
                    runOnHandlerIntervalStep(isStopped, handler, runnable, timerIntervalGetter);
                }
            }
        };
        handler.postDelayed(stepRunnable, timerIntervalGetter.get());
    }

    public interface Getter<T> {
        T get();
    }
}
