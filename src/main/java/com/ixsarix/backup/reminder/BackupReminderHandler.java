package com.ixsarix.backup.reminder;

import android.content.Context;

import com.zenrivio.notificationtray.NotificationCenter;
import com.ixsarix.dataStorage.DataStorage;

/**
 * Answers a due backup reminder: while auto backup is off, a notification says so.
 */
public class BackupReminderHandler implements BackupReminderManager.Observer {
	private final Context mContext;

	public BackupReminderHandler(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void onBackupReminder() {
		if (!DataStorage.getInstance(mContext).isAutoBackupEnabled()) {
			NotificationCenter.getInstance(mContext).show(
					mContext.getResources().getInteger(com.zenrivio.ixsarix.resources.R.integer.ws_ntf_backup_reminder_id),
					mContext.getString(com.zenrivio.ixsarix.resources.R.string.ws_backup_auto_security_reminder_dialog_msg));
		}
	}
}
