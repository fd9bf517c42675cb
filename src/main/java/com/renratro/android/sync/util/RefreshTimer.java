package com.renratro.android.sync.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Ticks the listener at a fixed interval after a first delay, on the main thread, until cancelled.
 */
public class RefreshTimer
{
    /** Told at each tick. */
    public interface Listener
    {
        void onProgressUpdate(int progress, String message);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final String tag;
    private final long delay;
    private final int interval;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            listener.onProgressUpdate(0, tag);
            handler.postDelayed(this, interval);
        }
    };

    public RefreshTimer(Context context, Listener listener, String tag, long delay, int interval)
    {
        this.listener = listener;
        this.tag = tag;
        this.delay = delay;
        this.interval = interval;
    }

    public void start()
    {
        handler.postDelayed(tick, delay);
    }

    public void cancel()
    {
        handler.removeCallbacks(tick);
    }
}
