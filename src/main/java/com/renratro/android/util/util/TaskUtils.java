package com.renratro.android.util.util;

import android.os.AsyncTask;

/**
 * Starts a task not started yet (on the thread pool) and tells whether it runs.
 */
public final class TaskUtils
{
    private TaskUtils()
    {
    }

    public static boolean isRunning(AsyncTask<?, ?, ?> task)
    {
        if (task.getStatus() == AsyncTask.Status.PENDING)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return task.getStatus() == AsyncTask.Status.RUNNING;
    }
}
