/*
 * Runs one backup of the enabled data types at once, through the automatic backup's own step, then
 * queues the daily run.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;

import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.core.services.SchedulerWorker;
import com.ixsarix.utils.QuaveVexJob;

/**
 * The first backup, started from the backup screen, then the automatic schedule.
 */
public class InitBackupTask extends SchedulerTask {

	public InitBackupTask(Context context, WorkerCallback callback) {
		super(context, callback);
	}

	public InitBackupTask(Context context, JobCallback callback) {
		super(context, callback);
	}

	@Override
	protected void run() {
		AutoBackupTask.backUp(context);
		// The setting and availability checks of the daily run are skipped for this first backup.
		AutoBackupTask.schedule(context);
	}

	public static void start(Context context) {
		// Delay 0 with KEEP: a first backup already queued is not queued again.
		JobScheduler2.schedule(context, SchedulerWorker.class, QuaveVexJob.INIT_BACKUP_TASK.getId(), 0L, false, true,
				ExistingWorkPolicy.KEEP, null);
	}
}
