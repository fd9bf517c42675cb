/*
 * Builds a fixed pool whose daemon threads are named name-1, name-2 and so on, so they do not keep
 * the JVM alive.
 */
package com.zenrivio.android.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes executors of a fixed number of named threads.
 */
public final class ExecutorFactory {
    private ExecutorFactory() {
    }

    public static Executor create(int threads, final String name) {
        final AtomicInteger count = new AtomicInteger();
        // Tasks beyond the thread count wait in the pool's unbounded queue, and its threads do not
        // time out.
        return Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
