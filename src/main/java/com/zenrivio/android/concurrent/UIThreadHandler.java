package com.zenrivio.android.concurrent;

/**
 * Posts work to the UI thread.
 */
public class UIThreadHandler {
    public static void post(Runnable task) {
        TaskRunner.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        TaskRunner.postDelayed(task, delayMillis);
    }
}
