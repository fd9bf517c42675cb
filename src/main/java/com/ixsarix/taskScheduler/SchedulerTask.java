/*
 * Base of the scheduled tasks. A subclass supplies run, and execute wraps it so that the worker or
 * job callback sees the operation start and end. The constructor chosen sets at most one callback,
 * and the context is kept as the application context.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.utils.JobScheduler2;

/**
 * A scheduled task of the scheduler worker or service; it counts as one of their operations
 * while it runs.
 */
public abstract class SchedulerTask {
	protected final Context context;
	private final WorkerCallback workerCallback;
	private final JobCallback jobCallback;

	protected SchedulerTask(Context context) {
		this(context, null, null);
	}

	protected SchedulerTask(Context context, WorkerCallback callback) {
		this(context, callback, null);
	}

	protected SchedulerTask(Context context, JobCallback callback) {
		this(context, null, callback);
	}

	private SchedulerTask(Context context, WorkerCallback workerCallback, JobCallback jobCallback) {
		this.context = context.getApplicationContext();
		this.workerCallback = workerCallback;
		this.jobCallback = jobCallback;
	}

	protected abstract void run();

	public void execute() {
		// The tag is the subclass's simple name, for example AutoBackupTask, and is used for both
		// the callbacks and the log.
		String tag = getClass().getSimpleName();
		if (workerCallback != null) {
			workerCallback.operationStart(tag, "task");
		}
		if (jobCallback != null) {
			jobCallback.operationStart(tag, "task");
		}
		try {
			run();
		} catch (RuntimeException e) {
			Logger.e(tag, "Task failed", e);
		} finally {
			// The end is reported even when run throws, so each reported start is matched by an
			// end.
			if (workerCallback != null) {
				workerCallback.operationEnded(tag, "task");
			}
			if (jobCallback != null) {
				jobCallback.operationEnded(tag, "task");
			}
		}
	}

	public void start() {
		execute();
	}

	public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId, long delayMs,
			boolean persisted, boolean needsNetwork, ExistingWorkPolicy policy) {
		JobScheduler2.schedule(context, worker, jobId, delayMs, persisted, needsNetwork, policy, null);
	}
}
