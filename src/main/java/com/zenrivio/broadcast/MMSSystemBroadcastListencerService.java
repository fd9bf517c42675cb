/*
 * Keeps a foreground service alive that registers broadcast receivers at runtime and forwards
 * start requests to other services in the same package. onCreate goes foreground on O and later,
 * loads the ReceiverInfo list and registers each receiver for each of its filters. onDestroy
 * unregisters them and cancels the shared sticky notification. A caller fills an intent with
 * putStartServiceExtras. Once the EULA flag is set, onStartCommand turns those extras into an
 * explicit intent through buildStartServiceIntent and starts that service, as a foreground service
 * on O and later.
 */
package com.zenrivio.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.List;

public class MMSSystemBroadcastListencerService extends BaseService {
	private static final String logTag = MMSSystemBroadcastListencerService.class.getSimpleName();

	/**
	 * Replaced by the loaded list in onCreate and set to null in onDestroy; registerReceivers and
	 * onDestroy both walk it.
	 */
	private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(logTag, "onCreate: ");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(getResources().getInteger(R.integer.stcky_ntf_id), buildNotification());
		}
		ReceiverLoader receiverLoader = new ReceiverLoader();
		receivers = receiverLoader.loadReceivers(this);
		registerReceivers();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(getResources().getInteger(R.integer.stcky_ntf_id), buildNotification());
		}
		if (Logger.isLoggable(logTag, Log.DEBUG)) {
			Logger.d(logTag,
					"MMSSystemBroadcastListencerService onStartCommand started " + startId);
		}
		// Without the EULA flag no request is forwarded and START_NOT_STICKY is returned, but the
		// service is not stopped and its receivers stay registered.
		if (!isEulaAccepted()) {
			return Service.START_NOT_STICKY;
		}
		Intent toStart = buildStartServiceIntent(intent);
		if (toStart != null) {
			if (Logger.isLoggable(logTag, Log.DEBUG)) {
				Logger.d(logTag, "Starting service");
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On O and later, the started service has to call startForeground itself;
				// DummyService does so in both onCreate and onStartCommand.
				startForegroundService(toStart);
			} else {
				startService(toStart);
			}
		}
		return Service.START_STICKY;
	}

	public boolean isEulaAccepted() {
		ConfigStorage configStorage = new ConfigStorage(this);
		ConfigFile configFile = (ConfigFile) configStorage.getStorage("grace.period.cfg");
		return configFile.getBoolean("upgrade_eula_accepted", false);
	}

	private Notification buildNotification() {

		Notification notification = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannelHelper channelHelper = NotificationChannelHelper.getInstance(this);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// If the manager is null, notification building goes on but the channel is not
			// created.
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channelHelper.getNotificationChannel());
			}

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

	/**
	 * A receiver with several filters is registered once per filter.
	 */
	private void registerReceivers() {
		for (ReceiverInfo info: receivers) {
			for (IntentFilter filter: info.filters) {
				registerReceiver(info.receiver, filter);
			}
		}
	}

	/**
	 * Writes the three extras that buildStartServiceIntent reads, so the keys, including the
	 * spelling "vlaue_class", must match on both sides. Example: className
	 * com.zenrivio.broadcast.DummyService with stopRunningService true makes onStartCommand start
	 * DummyService with intent_name_stop_self true, and DummyService then stops itself.
	 */
	public static void putStartServiceExtras(Intent intent,String className,
			boolean stopRunningService) {
		intent.putExtra("vlaue_class", className);
		intent.putExtra("isStartService", true);
		intent.putExtra("stopRunningService",stopRunningService);
	}
	/**
	 * Returns null for a null intent, a false or missing "isStartService" extra, or a missing
	 * class name, and onStartCommand then starts nothing. The class name is resolved against this
	 * package only.
	 */
	private Intent buildStartServiceIntent(Intent startServiceIntent) {
		Intent toStart = null;
		if(startServiceIntent != null) {
			boolean isStartService =
					Boolean.valueOf(startServiceIntent.getBooleanExtra("isStartService", false));
			if (isStartService) {
				String className = startServiceIntent.getStringExtra("vlaue_class");
				if (className != null) {
					boolean stopRunningService =
							startServiceIntent.getBooleanExtra("stopRunningService", false);
					String packageName = getPackageName();
					toStart = new Intent();
					ComponentName componentName = new ComponentName(packageName, className);
					toStart.setComponent(componentName);
					toStart.putExtra("intent_name_stop_self", stopRunningService);
					if (Logger.isLoggable(logTag, Log.DEBUG)) {
						Logger.d(logTag,
								"Start Service request for : " + className + " is to Stop Service "
										+ stopRunningService);
					}
				}
			}
		}
		return toStart;
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy: ");
		for (ReceiverInfo info: receivers) {
			// unregisterReceiver drops every filter a receiver was registered with, so one call
			// per receiver undoes the per-filter registration.
			unregisterReceiver(info.receiver);
		}
		receivers = null;
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		int NOTIFICATION_ID = getResources().getInteger(R.integer.stcky_ntf_id);
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
		stopSelf();
		stopForeground(true);
		super.onDestroy();
	}
}
