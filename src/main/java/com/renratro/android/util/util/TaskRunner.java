package com.renratro.android.util.util;

import android.os.AsyncTask;

/**
 * Runs the legacy screens' AsyncTasks on the shared thread pool, so one task does not wait behind
 * another.
 */
public final class TaskRunner
{
    private TaskRunner()
    {
    }

    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params)
    {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
