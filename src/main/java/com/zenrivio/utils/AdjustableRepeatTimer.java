/*
 * Runs a repeating callback on an Android Handler. start() creates a RunnableTask and posts a step
 * that marks it running, calls onTaskStart and schedules it after mDelay. Each run calls onTaskRun
 * and reposts itself after the task's interval. stop() posts a step that marks the task stopped,
 * calls onTaskStop and removes its pending callbacks. Start and stop steps go through the same
 * handler, so they take effect in call order. The mStopped flag is read and changed only by code
 * running on that handler.
 */
package com.zenrivio.utils;

import android.os.Handler;

import com.zenrivio.android.concurrent.BackgroundWorker;

public abstract class AdjustableRepeatTimer {
    protected class RunnableTask implements Runnable {
        private long mInterval;
        private boolean mStopped = true;

        private void markStarted() {
            mStopped = false;
        }

        private void markStopped() {
            mStopped = true;
        }

        @Override
        public void run() {
            if (!mStopped) {
                onTaskRun(this);
                // mInterval is read after onTaskRun, so a setInterval call made inside the
                // callback already sets this next delay. If it is never set, it stays 0 and the
                // task reposts at once.
                mHandler.postDelayed(this, mInterval);
            }
        }

        public void setInterval(long interval) {
            mInterval = interval;
        }
    }

    protected Handler mHandler;
    protected long mDelay;
    private RunnableTask mTask;

    protected AdjustableRepeatTimer() {
        mHandler = BackgroundWorker.getSharedHandler();
    }

    protected AdjustableRepeatTimer(final Handler handler) {
        mHandler = handler;
    }

    private void cancelTask(final RunnableTask runnableTask) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((runnableTask != null) && (!runnableTask.mStopped)) {
                    runnableTask.markStopped();
                    onTaskStop(runnableTask);
                    mHandler.removeCallbacks(runnableTask);
                }
            }
        });
    }

    private void scheduleTask(final RunnableTask runnableTask) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((runnableTask != null) && (runnableTask.mStopped)) {
                    runnableTask.markStarted();
                    onTaskStart(runnableTask);
                    mHandler.postDelayed(runnableTask, mDelay);
                }
            }
        });
    }

    public synchronized boolean isStarted() {
        return mTask != null;
    }

    protected abstract void onTaskRun(RunnableTask runnableTask);

    protected abstract void onTaskStart(RunnableTask runnableTask);

    protected abstract void onTaskStop(RunnableTask runnableTask);

    public synchronized void start() {
        if (mTask == null) {
            mTask = new RunnableTask();
            scheduleTask(mTask);
        }
    }

    public synchronized void stop() {
        if (mTask != null) {
            cancelTask(mTask);
            // The field is cleared before the posted cancel runs. So isStarted() turns false at
            // once, and a following start() builds a fresh task.
            mTask = null;
        }
    }
}
