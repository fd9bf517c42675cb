package com.renratro.android.mts.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renratro.android.mts.R;
import com.renratro.android.mts.activity.ScanResultsActivity;

/**
 * The health scan notification; tapping it opens the scan results.
 */
public class ScanNotification {
	private static final String CHANNEL = "health_scan";
	private static final int ID = 0x4d7453;

	private final Context context;

	public ScanNotification(Context context) {
		this.context = context.getApplicationContext();
	}

	public void show() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.health_scan_results), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent results = new Intent(context, ScanResultsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent open = PendingIntent.getActivity(context, 0, results, PendingIntent.FLAG_IMMUTABLE);
		nm.notify(ID, builder.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle(context.getString(R.string.health_scan_results))
				.setContentIntent(open).setAutoCancel(true).build());
	}

	public void dismiss() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
	}
}
