/*
 * Runs submitted Runnables one at a time on a background thread while holding a partial wake lock.
 * start acquires the lock and launches the thread, which runs the startup Runnable and then takes
 * items from the blocking queue. enqueue gathers items in a pending list, and one main-thread post
 * moves that batch into the queue. stop interrupts the thread and releases the lock. The pending
 * list is guarded by its own monitor, while start and stop lock the instance.
 */
package com.renratro.android.servicecommon.ama.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs work items one after another on its own thread, keeping the device awake meanwhile. The
 * start item runs first; items enqueued during one turn of the main thread are handed over
 * together, so the queue is not seen idle between them.
 */
public class WakeWorkManager
{
    private final Runnable startup;
    private final PowerManager.WakeLock wakeLock;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread thread;

    public WakeWorkManager(Context context, String tag, Runnable startup)
    {
        this.startup = startup;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager leaves wakeLock null, and start and stop both check for that.
        wakeLock = power == null ? null : power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    public synchronized void start()
    {
        if (wakeLock != null)
        {
            wakeLock.acquire();
        }
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (startup != null)
                {
                    startup.run();
                }
                try
                {
                    // The loop ends when take is interrupted while waiting, or when the interrupt
                    // flag is seen between items; an item that is already running finishes unless
                    // it reacts to the interrupt itself.
                    while (!Thread.currentThread().isInterrupted())
                    {
                        queue.take().run();
                    }
                }
                catch (InterruptedException e)
                {
                    // stopped
                }
            }
        }, "WakeWorkManager");
        thread.start();
    }

    public void enqueue(Runnable item)
    {
        synchronized (pending)
        {
            pending.add(item);
            // Only the first item of a batch posts the transfer, so three items enqueued before
            // the post runs cause one post and move together.
            if (pending.size() == 1)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (pending)
                        {
                            // The batch moves to the queue and pending is cleared under the same
                            // lock, so isIdle never sees both lists empty while a batch is in
                            // transit.
                            queue.addAll(pending);
                            pending.clear();
                        }
                    }
                });
            }
        }
    }

    /** No item waits to run. */
    public boolean isIdle()
    {
        synchronized (pending)
        {
            return pending.isEmpty() && queue.isEmpty();
        }
    }

    public synchronized void stop()
    {
        if (thread != null)
        {
            thread.interrupt();
            // Clearing the reference lets a later start create a fresh thread.
            thread = null;
        }
        // The isHeld check keeps release from running on a lock that was never acquired or was
        // already released.
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }
}
