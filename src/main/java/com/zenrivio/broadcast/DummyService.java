/*
 * Runs a foreground service that stays up until a start request tells it to stop or the EULA flag
 * is unset. On Android O and later, both onCreate and onStartCommand call startForeground with the
 * sticky notification from buildNotification, which satisfies a start made through
 * startForegroundService. onStartCommand reads the "intent_name_stop_self" extra, which
 * MMSSystemBroadcastListencerService sets when it forwards a start request. It then stops the
 * service when that extra is true or the "upgrade_eula_accepted" flag in grace.period.cfg is
 * false.
 */
package com.zenrivio.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.BaseService;
import com.zenrivio.framework.resources.R;
import com.zenrivio.notificationtray.NotificationChannelHelper;
import com.zenrivio.config.ProductConfig;

public class DummyService extends BaseService {
	private static final String logTag = DummyService.class.getSimpleName();

	Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so the service is reached only through start requests.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(getResources().getInteger(R.integer.stcky_ntf_id), buildNotification());
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (Logger.isLoggable(logTag, Log.DEBUG)) {
			Logger.d(logTag, "onStartCommand dummy service");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(getResources().getInteger(R.integer.stcky_ntf_id), buildNotification());
		}
		// A null intent, as on a sticky restart, skips the extras and goes straight to the EULA
		// check.
		if (intent != null) {
			try {
				boolean stopSelf =
						intent.getBooleanExtra("intent_name_stop_self", false);

				if (Logger.isLoggable(logTag, Log.DEBUG)) {
					Logger.d(logTag, "onStartCommand stopSelf = " + stopSelf);
				}

				if (stopSelf) {
					stopForeground(true);
					stopSelf();
				} else {
					// Before O this is the only startForeground call, and it uses id 0 with an
					// empty Notification.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						startForeground(0, new Notification());
					}
				}
			} catch (Exception e) {
			}
		}
		// Checked on every start, even after a stop request. Without the flag the service stops,
		// and START_NOT_STICKY keeps the system from recreating it; otherwise START_STICKY asks
		// for a restart if it is killed.
		if (!isEulaAccepted()) {
			stopForeground(true);
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		return Service.START_STICKY;
	}

	/**
	 * On O and later, the channel is created before the notification is built. Tapping the
	 * notification opens this package's activity for the action in a fresh task. FLAG_IMMUTABLE is
	 * passed from Android S on, where a PendingIntent must state its mutability. Before O a bare
	 * Notification is returned.
	 */
	public Notification buildNotification() {

		Notification notification = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannelHelper channelHelper = NotificationChannelHelper.getInstance(this);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channelHelper.getNotificationChannel());

			String activationActivityIntentAction = "mcafee.intent.action.actr";
			Intent intent = new Intent(activationActivityIntentAction);
			intent.setPackage(this.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			}
			String content = getString(R.string.sticky_notification_content);
			notification = new NotificationCompat.Builder(this, channelHelper.getChannelId())
					.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
					.setContentTitle(getString(R.string.sticky_notification_title,
							ProductConfig.getString(this, "product_name")))
					.setContentText(content)
					.setChannelId(channelHelper.getChannelId())
					.setSmallIcon(R.drawable.ic_as_ntf)
					.setContentIntent(pendingIntent)
					.build();
		} else {
			notification = new Notification();
		}

		if (Logger.isLoggable(logTag, Log.DEBUG)) {
			Logger.d(logTag, "Notification end");
		}

		return notification;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Uses the same id resource as the startForeground calls, which
		// MMSSystemBroadcastListencerService also posts and cancels.
		int NOTIFICATION_ID = getResources().getInteger(R.integer.stcky_ntf_id);
		notificationManager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	private boolean isEulaAccepted() {
		ConfigStorage configStorage = new ConfigStorage(this);
		ConfigFile configFile = (ConfigFile) configStorage.getStorage("grace.period.cfg");
		// A missing key reads as false, so the service stops on every start until the flag is set.
		return configFile.getBoolean("upgrade_eula_accepted", false);
	}

}
