package com.ixsarix.backup.reminder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.fw.ws.WSSettings;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.HashStore;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.DataStorage;

/**
 * The backup reminder: a daily check (BackupCheckReminder) while "on_backup_reminder" is on; when
 * it is due and auto backup is off, the text messages and contacts not backed up yet are counted
 * and BackupCheckPopupWindow asks whether to back them up.
 */
public class BackupReminderHandler implements BackupReminderManager.Observer {
	private static final String SCHEDULE = "ws.backup.reminder";
	private final Context mContext;

	public BackupReminderHandler(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void onBackupReminder() {
		if (!isReminderEnabled() || DataStorage.getInstance(mContext).isAutoBackupEnabled()) {
			return;
		}
		int smsCount = countNewData(DataTypes.SMS, Manifest.permission.READ_SMS);
		int contactCount = countNewData(DataTypes.CONTACTS, Manifest.permission.READ_CONTACTS);
		if (smsCount > 0 || contactCount > 0) {
			mContext.startActivity(new Intent(mContext, BackupCheckPopupWindow.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("sms_count", smsCount).putExtra("contact_count", contactCount));
		}
	}

	/** The provider's records whose hash no backup has stored yet (as BaseBackup counts them). */
	private int countNewData(DataTypes type, String permission) {
		if (!PermissionUtils.hasPermission(mContext, permission)) {
			return 0;
		}
		HashStore hashStore = HashStore.getInstance(mContext);
		int count = 0;
		Cursor cursor = mContext.getContentResolver().query(type.mUri, type.mstrColsForHash, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					if (!hashStore.contains(cursor.getInt(0), type.mnType, type.getHashString(mContext, cursor))) {
						count++;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return count;
	}

	/** Backs up the contacts and text messages in the background, as the backup command does. */
	public void startBackup() {
		BackupManager manager = BackupManager.getInstance(mContext, null);
		manager.startBackup(DataTypes.CONTACTS);
		manager.startBackup(DataTypes.SMS);
	}

	public void setReminderEnabled(boolean enabled) {
		WSSettings.setBoolean(mContext, "on_backup_reminder", enabled);
	}

	private boolean isReminderEnabled() {
		return ((ConfigFile) new ConfigStorage(mContext).getStorage("ws.cfg")).getBoolean("on_backup_reminder", true);
	}

	/** Sets the daily check while the reminder is on, cancels it otherwise. */
	public void updateReminderSchedule() {
		TaskScheduler scheduler = new TaskScheduler(mContext);
		if (isReminderEnabled()) {
			scheduler.schedule(SCHEDULE, new DailyTrigger(1, 0L), new BackupCheckReminder());
		} else {
			scheduler.cancel(SCHEDULE);
		}
	}

	/** The pop-up's check box (its builder shows none yet). */
	public void saveCheckState(boolean checked) {
		WSSettings.setBoolean(mContext, "backup_reminder_checked", checked);
	}
}
