/*
 * Runs the daily automatic backup and keeps it chained. Each run checks the user's setting and
 * availability, backs up only when at least a day has passed since the last stored backup time,
 * and then schedules the next run. The static methods queue, re-queue, start now or cancel the
 * same job id. They keep the application context so that cancelling needs none.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;

import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.core.services.SchedulerWorker;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.QuaveVexJob;

/**
 * The automatic backup: once a day, for a licensed user who turned it on, the enabled data types
 * are backed up; then the next run is scheduled.
 */
public class AutoBackupTask extends SchedulerTask {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long INTERVAL_MS = 24L * 60L * 60L * 1000L;
	/**
	 * Set by schedule, reschedule and runBackup; until one of them has run in this process,
	 * cancelScheduled does nothing.
	 */
	private static Context sContext;

	public AutoBackupTask(Context context, WorkerCallback callback) {
		super(context, callback);
	}

	public AutoBackupTask(Context context, JobCallback callback) {
		super(context, callback);
	}

	@Override
	protected void run() {
		DataStorage storage = DataStorage.getInstance(context);
		if (!storage.isAutoBackupEnabled() || !BackupManager.isAutoBackupAvailable(context)) {
			// Returning here also skips scheduling, so the chain stops until something schedules
			// it again.
			return;
		}
		// Example: a last backup 20 hours ago gives 72,000,000 ms, which is under the interval, so
		// there is no backup, only the next schedule; a stored time of 0 always passes.
		if (System.currentTimeMillis() - storage.getLastAutoBackupTime() >= INTERVAL_MS) {
			backUp(context);
			storage.setLastAutoBackupTime(System.currentTimeMillis());
		}
		schedule(context);
	}

	static void backUp(Context context) {
		BackupManager manager = BackupManager.getInstance(context, null);
		if (WSFeatureConfig.EBackup_Sms.isEnabled(context)) {
			manager.startBackup(DataTypes.SMS, false);
		}
		if (WSFeatureConfig.EBackup_CallLogs.isEnabled(context)) {
			manager.startBackup(DataTypes.CALL_LOGS, false);
		}
	}

	/** The next run, an interval from now. */
	public static void schedule(Context context) {
		sContext = context.getApplicationContext();
		// KEEP leaves an already queued run untouched, so a pending run is not pushed back.
		JobScheduler2.schedule(context, SchedulerWorker.class, QuaveVexJob.AUTO_BACKUP_TASK.getId(), INTERVAL_MS, true,
				true, ExistingWorkPolicy.KEEP, null);
	}

	/** After a time or time-zone change: the next run counted again from now. */
	public static void reschedule(Context context) {
		sContext = context.getApplicationContext();
		JobScheduler2.schedule(context, SchedulerWorker.class, QuaveVexJob.AUTO_BACKUP_TASK.getId(), INTERVAL_MS, true,
				true, ExistingWorkPolicy.REPLACE, null);
	}

	public static void scheduleBackup(Context context) {
		schedule(context);
	}

	/** A run now. */
	public static void runBackup(Context context) {
		sContext = context.getApplicationContext();
		JobScheduler2.schedule(context, SchedulerWorker.class, QuaveVexJob.AUTO_BACKUP_TASK.getId(), 0L, true, true,
				ExistingWorkPolicy.REPLACE, null);
	}

	public static void cancelScheduled() {
		if (sContext != null) {
			JobScheduler2.cancel(sContext, QuaveVexJob.AUTO_BACKUP_TASK.getId());
		}
	}

	public static void cancelSchedule() {
		cancelScheduled();
	}
}
