/*
 * Samples each installed app's traffic counters from TrafficStats whenever the service handles an
 * intent, and adds the growth since the last sample to a NetworkUsageDatabase under Wi-Fi, mobile
 * or other buckets. onHandleIntent opens the database, treats an empty database as a first run,
 * and reconciles the stored network type with the current one. On a first run, recordInitialUsage
 * stores only baseline counters; later runs go through recordUsage, which charges the growth since
 * that baseline to the network type stored before this run. The database is closed in a finally
 * block even when a step throws.
 */
package com.renratro.android.pss.report.networkusage;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.renratro.android.pss.report.networkusage.NetworkUsageDatabase.NetworkType;
import com.renratro.android.pss.report.networkusage.NetworkUsageDatabase.UsageRecord;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import java.util.List;

public class NetworkUsageService extends IntentService {

	private final Logger logger = LoggerFactory.getLogger(NetworkUsageService.class);

	public NetworkUsageService() {
		super(NetworkUsageService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		NetworkUsageDatabase database = new NetworkUsageDatabase(context);
		try {
			database.open();

			// Wall-clock time of the last boot: with now at 1,000,000 ms and 400,000 ms elapsed
			// since boot, bootTime is 600,000.
			long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
			boolean isFirstRun = database.getRecordCount() == 0;
			NetworkType currentNetworkType = getNetworkType(context);
			NetworkType lastNetworkTypeUsed;
			if (isFirstRun) {
				database.initNetworkType(currentNetworkType);
				lastNetworkTypeUsed = NetworkType.Unknown;
			} else {
				lastNetworkTypeUsed = database.getLastNetworkType();
				// A stored NotConnected type is replaced by the current type, so the traffic in
				// this run is charged to the network now active.
				if (lastNetworkTypeUsed == NetworkType.NotConnected) {
					lastNetworkTypeUsed = currentNetworkType;
					database.updateNetworkType(currentNetworkType);
				}
				// lastNetworkTypeUsed keeps the previous type, so this run's traffic is charged to
				// it while the stored type moves on for the next run.
				if (lastNetworkTypeUsed != currentNetworkType) {
					database.updateNetworkType(currentNetworkType);
				}
				// TrafficStats per-UID counters start over after a reboot, so baselines reset more
				// than a minute before boot are cleared rather than subtracted from the new
				// counters.
				if (database.getLastResetTime() < bootTime - 60000) {
					database.clearRecords();
				}
			}

			PackageManager pm = getPackageManager();
			List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo application : applications) {
				if (isFirstRun) {
					recordInitialUsage(database, bootTime, pm, application);
				} else {
					recordUsage(database, lastNetworkTypeUsed, bootTime, pm, application);
				}
			}

			if (isFirstRun) {
				// Called only after every app's baseline has been inserted.
				database.finishInitialRecording();
			}
		} finally {
			database.close();
		}
	}

	private void recordUsage(NetworkUsageDatabase database, NetworkType lastNetworkUsed, long bootTime, PackageManager pm,
			ApplicationInfo application) {
		String packageName = application.packageName;
		UsageRecord usageRecord = database.getUsageRecord(packageName);

		long currentbytesReceived = TrafficStats.getUidRxBytes(application.uid);
		long currentbytesTransmitted = TrafficStats.getUidTxBytes(application.uid);
		// An app without a stored record is skipped if it has no traffic; otherwise its baselines
		// stay zero, so all of its traffic counts as new.
		if (usageRecord == null) {
			long totalBytes = currentbytesReceived + currentbytesTransmitted;
			if (totalBytes == 0) {
				return;
			}
			usageRecord = new UsageRecord();
			usageRecord.packageName = packageName;
			usageRecord.applicationName = pm.getApplicationLabel(application).toString();
		}
		// Growth since the stored baseline: a stored 5,000 received bytes and a current 7,500 add
		// 2,500.
		long dataReceivedSinceLastEntry = currentbytesReceived - usageRecord.lastRxBytes;
		long dataTransmittedSinceLastEntry = currentbytesTransmitted - usageRecord.lastTxBytes;
		usageRecord.lastRxBytes = currentbytesReceived;
		usageRecord.lastTxBytes = currentbytesTransmitted;

		if (lastNetworkUsed == NetworkType.Wifi) {
			usageRecord.wifiBytesReceived += dataReceivedSinceLastEntry;
			usageRecord.wifiBytesTransmitted += dataTransmittedSinceLastEntry;
		} else if (lastNetworkUsed == NetworkType.Mobile) {
			usageRecord.mobileBytesReceived += dataReceivedSinceLastEntry;
			usageRecord.mobileBytesTransmitted += dataTransmittedSinceLastEntry;
		} else {
			usageRecord.otherBytesReceived += dataReceivedSinceLastEntry;
			usageRecord.otherBytesTransmitted += dataTransmittedSinceLastEntry;
		}
		// An id of 0 marks a record not yet stored. Existing records are written only when the
		// combined growth is positive, so apps with no new traffic cause no write.
		if (usageRecord.id == 0) {
			logger.debug("Inserting " + packageName + " with received[" + dataReceivedSinceLastEntry + "], transmitted["
					+ dataTransmittedSinceLastEntry + "] bytes");
			database.insertUsageRecord(usageRecord);
		} else if (dataReceivedSinceLastEntry + dataTransmittedSinceLastEntry > 0) {
			logger.debug("Updating " + packageName + " with received[" + dataReceivedSinceLastEntry + "], transmitted["
					+ dataTransmittedSinceLastEntry + "] bytes");
			database.updateUsageRecord(usageRecord);
		}
	}

	private void recordInitialUsage(NetworkUsageDatabase database, long bootTime, PackageManager pm, ApplicationInfo application) {
		long bytesReceived = TrafficStats.getUidRxBytes(application.uid);
		long bytesTransmitted = TrafficStats.getUidTxBytes(application.uid);
		long totalBytes = bytesReceived + bytesTransmitted;
		// Apps with no traffic get no baseline. They are picked up later by recordUsage once they
		// have traffic.
		if (totalBytes != 0) {
			UsageRecord usageRecord = new UsageRecord();
			usageRecord.packageName = application.packageName;
			usageRecord.applicationName = pm.getApplicationLabel(application).toString();
			usageRecord.lastRxBytes = bytesReceived;
			usageRecord.lastTxBytes = bytesTransmitted;
			logger.debug("Inserting initial " + application.packageName);
			database.insertUsageRecord(usageRecord);
		}
	}

	private NetworkType getNetworkType(Context context) {
		// Airplane mode or no connection is checked before the Wi-Fi and mobile checks. A
		// connection that is neither Wi-Fi nor mobile yields Unknown.
		if (NetworkUtil.isAirplaneModeOn(context) || !NetworkUtil.isConnected(context)) {
			return NetworkType.NotConnected;
		} else if (NetworkUtil.isWifiConnected(context)) {
			return NetworkType.Wifi;
		} else if (NetworkUtil.isMobileDataConnected(context)) {
			return NetworkType.Mobile;
		} else {
			return NetworkType.Unknown;
		}
	}
}
