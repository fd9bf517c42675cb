package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.network.listener.ConnectivityListener;
import com.renratro.android.common.service.beans.PersistentEventQueueMonitorServiceBean;
import com.renratro.android.common.service.beans.SyncServiceBean;
import com.renratro.android.common.util.AgentUtil;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.locator.ProxyFactory;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.FlagUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * A BroadcastReceiver specifically to react when the network connectivity becomes available.
 *
 */
public class NetworkAvailableReceiver extends BroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(NetworkAvailableReceiver.class);

	/**
	 * Mark a flag as pending. Pending flags are used to determine which events need to be processed once the network becomes available.
	 *
	 * @param context the context of the application.
	 * @param pending the pending flag to set.
	 */
	public static void handlePendingFlag(Context context, int pending) {

		AppSettings settings = AppSettings.getInstance(context);

		// A flag is recorded only once. It is recorded only if a receiver implementation is
		// registered, and that same class is then enabled so it can clear the flag later.
		if (!FlagUtil.hasFlag(settings.getPendingFlags(), pending)) { // the flag
			// is not pending yet
			Class<?> receiver = ServiceLocator.getInstance().getImplementation(NetworkAvailableReceiver.class); // check
																						// that
																						// the
																						// receiver
																						// is
																						// available
			if (receiver != null) { // record the pending flag and enable
									// the receiver
				settings.addPendingFlag(pending);
				ActionCounter.enableComponent(context, receiver.getName());
			}
		}
	}

	/**
	 * Called when the network state is changed and available.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		NetworkUtil networkStatus = NetworkUtil.getNetworkConnectivity(context);

		logger.debug("Connected to network : " + networkStatus);

		// Only Wi-Fi, 4G and 3G trigger processing. In any other state the flags stay pending and
		// the receiver stays enabled.
		if ((networkStatus == NetworkUtil.WIFI_CONNECTED) || (networkStatus == NetworkUtil.FOUR_G_CONNECTED) || (networkStatus == NetworkUtil.THREE_G_CONNECTED)) {

			AppSettings settings = AppSettings.getInstance(context);

			// This method never removes flag 4096. While it is set, QR code assist starts again on
			// every qualifying connection.
			if (FlagUtil.hasFlag(settings.getPendingFlags(), 4096)) {
				ActionCounter.startQrCodeAssist(context);
			}

			if (FlagUtil.hasFlag(settings.getPendingFlags(), 1)) {
				ActionCounter.startForceUpdate(context);
				settings.removePendingFlag(1);
			}

			if (FlagUtil.hasFlag(settings.getPendingFlags(), 1048576)) {
				ActionCounter.startAppUpgradeUpdate(context);
				settings.removePendingFlag(1048576);
			}

			// Flag 16 is cleared even when messages may not be sent. Skipped messages are not
			// retried on the next connection.
			if (FlagUtil.hasFlag(settings.getPendingFlags(), 16)) {
				if (AgentUtil.canSendMessages(context)) {
					ActionCounter.startMessageSender(context);
				}
				settings.removePendingFlag(16);
			}

			// Flag 65536 is cleared even if no listener implementation is found.
			if (FlagUtil.hasFlag(settings.getPendingFlags(), 65536)) { // check if we
																// need to
																// restart the
																// connectivity
																// listener
				Class<?> receiver = ServiceLocator.getInstance().findImplementation(ConnectivityListener.class, null);
				if (receiver != null) { // start the connectivity listener if
										// it's available
					((ConnectivityListener) ProxyFactory.create(receiver)).execute(context);
				}
				settings.removePendingFlag(65536);
			}

			if (FlagUtil.hasFlag(settings.getPendingFlags(), 16777216)) {
				logger.debug("There are pending events for transmission.");
				Class<?> schedule = ServiceLocator.getInstance().getImplementation(PersistentEventQueueMonitorServiceBean.class);
				context.startService(new Intent(context, schedule));
				settings.removePendingFlag(16777216);
			}

			if (FlagUtil.hasFlag(settings.getPendingFlags(), 2)) {
				Class<?> schedule = ServiceLocator.getInstance().getImplementation(SyncServiceBean.class);
				context.startService(new Intent(context, schedule));
				settings.removePendingFlag(2);
			}

			// Runs after the flag handling, so an override sees the flags that were handled here
			// already cleared.
			onConnected(context);

			// Disables the runtime class, which may be a subclass. handlePendingFlag enables it
			// again when a new flag is recorded.
			ActionCounter.disableComponent(context, getClass().getName());
		}
	}

	/**
	 * Provides an opportunity for a subclass to override and take whatever action it wishes to, based on the fact that we've detected that the
	 * network is available.
	 *
	 * @param context the current Android context
	 */
	protected void onConnected(Context context) {
	}
}
