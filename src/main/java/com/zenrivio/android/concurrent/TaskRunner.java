package com.zenrivio.android.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread.
 */
public class TaskRunner {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return sHandler;
    }

    public static void post(Runnable task) {
        sHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        sHandler.postDelayed(task, delayMillis);
    }

    public static void remove(Runnable task) {
        sHandler.removeCallbacks(task);
    }

    public static void runInBackground(Runnable task) {
        BackgroundExecutor.execute(task);
    }

    /** Runs the task now when on the UI thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            sHandler.post(task);
        }
    }
}
