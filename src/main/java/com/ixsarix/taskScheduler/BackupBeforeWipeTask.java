/*
 * Starts the text-message and call-log backups, both with the flag set to true where the automatic
 * backup passes false. It checks neither the user's settings nor the feature config.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;

import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commandService.WorkerCallback;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;

/**
 * Backs up every data type before a wipe.
 */
public class BackupBeforeWipeTask extends SchedulerTask {

	public BackupBeforeWipeTask(Context context, WorkerCallback callback) {
		super(context, callback);
	}

	public BackupBeforeWipeTask(Context context, JobCallback callback) {
		super(context, callback);
	}

	@Override
	protected void run() {
		BackupManager manager = BackupManager.getInstance(context, null);
		manager.startBackup(DataTypes.SMS, true);
		manager.startBackup(DataTypes.CALL_LOGS, true);
	}
}
