package com.zenrivio.utils;

import android.util.Log;
import com.zenrivio.debug.Tracer;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Thread pool agnostic task executor with automatic scheduled retry when failed.
 * <p>
 * After a {@link #execute()} call, the retryable task will be executed by the
 * {@link Executor} once. If the attempt is successful, the execution is
 * finished. If not, a {@link Runnable} will be scheduled by
 * {@link RetryScheduler} and fired later.
 * </p>
 * <p>
 * When the scheduled {@link Runnable} is executed, the retryable task
 * is submitted to the {@link Executor} again, thus the task will be attempted
 * again.
 * </p>
 *
 */
public class RetryableTask {

    /**
     * Schedules {@link Runnable} to run.
     */
    public interface RetryScheduler {

        /**
         * Schedules a retry with given Runnable.
         * @param runnable the Runnable to schedule
         * @param generation the generation in which the Runnable is created
         * @return true if schedule is successful, otherwise false
         */
        boolean schedule(Runnable runnable, long generation);

        /**
         * <em>Attempts</em> to cancel the scheduled Runnable.
         * @param runnable the Runnable to cancel
         */
        void cancel(Runnable runnable);
    }

    private final class ExecuteRunnable implements Runnable {

        @Override
        public void run() {
            attempt();
        }
    }

    private final class ScheduledRetry implements Runnable {

        @Override
        public void run() {
            onRetryFired(this);
        }
    }

    private final Object mLock = new Object();

    private boolean mCancelled = false;

    /**
     * True from execute() until the task succeeds, is cancelled, or cannot schedule a retry.
     */
    private boolean mActive = false;

    /**
     * Counts failed attempts since the last execute(). The first retry is scheduled with
     * generation 1.
     */
    private long mGeneration = 0L;

    /**
     * The retry currently expected to fire. A fired or scheduled retry that no longer matches this
     * is stale and is ignored.
     */
    private Runnable mScheduledRunnable = null;

    private final Runnable mExecuteRunnable = new ExecuteRunnable();

    private final Callable<Boolean> mAction;

    private final Executor mExecutor;

    private final RetryScheduler mScheduler;

    /**
     * Constructs a Retryable Task with given action, {@link Executor} and
     * {@link RetryScheduler}
     *
     * @param action the action to run.
     * @param executor the executor that the task to be dispatched onto.
     * @param scheduler the scheduler that schedule the retry.
     */
    public RetryableTask(Callable<Boolean> action, Executor executor, RetryScheduler scheduler) {
        mAction = action;
        mExecutor = executor;
        mScheduler = scheduler;
    }

    /**
     * {@link RetryableTask} sub-class constructor.
     * <p>
     * You can override the {@link #onExecute()} to handle your own code.
     * </p>
     */
    protected RetryableTask(Executor executor, RetryScheduler scheduler) {
        mAction = null;
        mExecutor = executor;
        mScheduler = scheduler;
    }

    final void attempt() {
        synchronized (mLock) {
            if (mCancelled) {
                mActive = false;
                return;
            }
        }

        if (onExecute()) {
            synchronized (mLock) {
                mActive = false;
            }
            onFinished(true);
            return;
        }

        ScheduledRetry retry;
        final long generation;
        // Rechecks cancellation, since cancel() may have run while onExecute was in progress.
        synchronized (mLock) {
            if (mCancelled) {
                mActive = false;
                return;
            }
            retry = new ScheduledRetry();
            mScheduledRunnable = retry;
            generation = ++mGeneration;
        }

        final boolean scheduled = mScheduler.schedule(retry, generation);

        // If cancel() or execute() replaced the retry while schedule ran, the newer state wins and
        // the scheduled retry is cancelled below.
        synchronized (mLock) {
            if (mScheduledRunnable == retry) {
                if (!scheduled) {
                    mActive = false;
                    mScheduledRunnable = null;
                }
                retry = null;
            }
        }

        if (retry != null && scheduled) {
            /* the retry was cancelled or replaced meanwhile, cancel it */
            mScheduler.cancel(retry);
        } else if (retry == null && !scheduled) {
            // Failure is reported only when scheduling a retry failed. Cancellation never calls
            // onFinished.
            onFinished(false);
        }
    }

    /**
     * Called when the task finishes, with whether the action succeeded.
     */
    protected void onFinished(boolean success) {
        //Do nothing here.
    }

    final void onRetryFired(Runnable runnable) {
        synchronized (mLock) {
            if (mScheduledRunnable != runnable) {
                return;
            }
            mScheduledRunnable = null;
        }

        // Retries go through the executor again rather than running on the scheduler's thread.
        mExecutor.execute(mExecuteRunnable);
    }

    /**
     * Cancels retrying.
     */
    public void cancel() {
        final Runnable scheduled;
        synchronized (mLock) {
            mCancelled = true;
            // With an attempt in progress and no retry scheduled, only the flag is set; attempt()
            // sees it and stops.
            if (!mActive || mScheduledRunnable == null) {
                return;
            }
            mActive = false;
            scheduled = mScheduledRunnable;
            mScheduledRunnable = null;
        }

        mScheduler.cancel(scheduled);
    }

    /**
     * Starts the retryable task
     * <p>
     * It means that it can be called explicitly instead of creating a new
     * instance by calling the constructor again.
     * </p>
     */
    public void execute() {
        final Runnable scheduled;
        synchronized (mLock) {
            mGeneration = 0L;
            mCancelled = false;
            // An attempt is running or queued and will schedule its own retry. Dispatching another
            // would run the action twice concurrently.
            if (mActive && mScheduledRunnable == null) {
                /* active retry with no scheduled one, do nothing */
                return;
            }
            // not active or current scheduled is to be cancelled now so
            // re-active the retry
            mActive = true;
            scheduled = mScheduledRunnable;
            mScheduledRunnable = null;
        }

        if (scheduled != null) {
            mScheduler.cancel(scheduled);
        }
        mExecutor.execute(mExecuteRunnable);
    }

    /**
     * Override to run your own action.
     * <p/>
     * Do real action when running the thread.
     * @return true|false if the action invoked was successful
     */
    protected boolean onExecute() {
        // An exception or a null result counts as failure. With the protected constructor there is
        // no action, so subclasses override this.
        boolean success = false;
        try {
            success = mAction.call();
        } catch (Exception e) {
            // Catch and ignore exceptions directly.
            if (Tracer.isLoggable("RetryableTask", Log.WARN)) {
                Tracer.w("RetryableTask", "onExecute(): mAction = " + mAction, e);
            }
        }

        return success;
    }
}
