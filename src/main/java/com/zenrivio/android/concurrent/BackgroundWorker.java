package com.zenrivio.android.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background threads: a pool for submitted work, a prior pool that does not queue behind
 * it, and one handler thread.
 */
public class BackgroundWorker {
    private static final ThreadPoolExecutor sExecutor = newPrivateExecutor(4, "BackgroundWorker");
    private static final ThreadPoolExecutor sPriorExecutor = newPrivateExecutor(2, "BackgroundWorkerPrior");
    private static Handler sHandler;

    public static ExecutorService getExecutor() {
        return sExecutor;
    }

    public static void submit(Runnable task) {
        sExecutor.execute(task);
    }

    public static void submitPrior(Runnable task) {
        sPriorExecutor.execute(task);
    }

    public static synchronized Handler getSharedHandler() {
        if (null == sHandler) {
            sHandler = new Handler(getLooper());
        }
        return sHandler;
    }

    public static Handler getHandler(Handler.Callback callback) {
        return new Handler(getLooper(), callback);
    }

    private static Looper getLooper() {
        HandlerThread thread = new HandlerThread("BackgroundWorker");
        thread.start();
        return thread.getLooper();
    }

    /**
     * A pool of up to size threads named after name; idle threads end after a minute.
     */
    public static ThreadPoolExecutor newPrivateExecutor(int size, String name) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), newThreadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Like newPrivateExecutor, but queued tasks that are Comparable run in their natural order.
     */
    public static ThreadPoolExecutor newPrivatePriorityExecutor(int size, String name) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), newThreadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ThreadFactory newThreadFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /** Submits the task with a priority, as the background executor takes it. */
    public static void submit(Runnable task, int priority) {
        BackgroundExecutor.execute(task, priority);
    }
}
