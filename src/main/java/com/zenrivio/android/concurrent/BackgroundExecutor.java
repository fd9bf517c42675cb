package com.zenrivio.android.concurrent;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs work off the UI thread: on the shared pool, first (priority above 0), or one at a time in
 * order (postSerial).
 */
public class BackgroundExecutor {
    private static final ThreadPoolExecutor sSerial = BackgroundWorker.newPrivateExecutor(1, "BackgroundSerial");

    public static void execute(Runnable task) {
        BackgroundWorker.submit(task);
    }

    public static void execute(Runnable task, int priority) {
        if (priority > 0) {
            BackgroundWorker.submitPrior(task);
        } else {
            BackgroundWorker.submit(task);
        }
    }

    public static void postSerial(Runnable task) {
        sSerial.execute(task);
    }

    public static ExecutorService getExecutor() {
        return BackgroundWorker.getExecutor();
    }

    public static Handler getHandler() {
        return BackgroundWorker.getSharedHandler();
    }
}
