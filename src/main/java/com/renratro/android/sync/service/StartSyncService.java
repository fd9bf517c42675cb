/*
 * Decides whether a sync can start now and, when it cannot, records a status code and sends
 * ACTION_SYNC_PENDING through the local broadcast manager. It does nothing unless setup is
 * complete, no sync is running and no setup scan is running. It then works out which of contacts,
 * images and videos are enabled and permitted, and keeps only the types that have pending work.
 * Before calling SyncStatus2.startSync it checks the network, the charger and the battery level.
 */
package com.renratro.android.sync.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.constants.Actions;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.common.util.SyncFlagUtils;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.sync.contact.manager.ContactStore;
import com.renratro.android.sync.file.rest.manager.RestFileSyncManager;
import com.renratro.android.sync.models.MediaType;
import com.renratro.android.sync.util.BackoffCalculator;
import com.renratro.android.sync.util.SyncConfig;
import com.renratro.android.sync.util.SyncStatus2;
import com.renratro.android.util.enums.AutoSyncConnectionTypes;
import com.renratro.android.util.util.BatteryUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class StartSyncService extends Service {
	private static final Logger logger = LoggerFactory.getLogger(StartSyncService.class);
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only driven through startService.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("Starting StartSyncService.");
		boolean setupComplete = AppSettings.getInstance(getApplicationContext()).isSetupComplete();			
		boolean syncRunning = SyncStatus2.isSyncRunning(getApplicationContext());
		boolean setupSyncScanRunning = SyncStatus2.isSetupSyncScanRunning();

		if (setupComplete && !syncRunning && !setupSyncScanRunning) {
			logger.debug("setupComplete="+setupComplete+" syncRunning="+syncRunning+" setupSyncScanRunning="+setupSyncScanRunning);
		
			AppSettings2 settings = AppSettings2.getInstance(getApplicationContext());
			// For example, a flags value of 12 has bits 4 and 8 set, so images and videos are
			// selected and contacts are not.
			int typesToSync = SyncFlagUtils.toFlags(settings.getAutoSyncFileTypes());
			boolean canAccessContacts = PermissionHandler.getInstance(getApplicationContext())
					.hasPermission(PermissionHandler.PermissionList.PERMISSION_CONTACT);
			boolean canAccessMedia = PermissionHandler.getInstance(getApplicationContext())
					.hasPermission(PermissionHandler.PermissionList.PERMISSION_STORAGE);
			
			// Bit flags of the types to sync: 1 contacts, 4 images, 8 videos
			boolean backupContacts = (typesToSync & 1) == 1 && canAccessContacts;
			boolean backupImages = (typesToSync & 4) == 4 && canAccessMedia;
			boolean backupVideos = (typesToSync & 8) == 8 && canAccessMedia;
		
			Intent syncPendingBroadcastIntent = new Intent(Actions.ACTION_SYNC_PENDING);
			// All three are false here either because the types are switched off or because the
			// contact or storage permission is missing; storage covers both images and videos.
			if (!backupContacts && !backupImages && !backupVideos) {
			// All the types' backup is turned off
				settings.setSyncStatus(30);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncPendingBroadcastIntent);
				logger.info("All Photo/Video/Contact are turned off or permissions are disabled");
			} else { 
				// At least one type is turned on
				if (SyncConfig.getInstance().isTwoWaySyncEnabled()) {
					if (backupContacts) {
						boolean hasContactForDownload = ContactStore.getInstance(getApplicationContext())
								.getContactsForDownload().size() > 0;
						logger.info("has contact for ForDownload: " + hasContactForDownload);
						boolean hasContactForPermanentDelete = ContactStore.getInstance(getApplicationContext())
								.getContactsForPermanentDelete().size() > 0;
						logger.info("has contact for PermanentDelete: " + hasContactForPermanentDelete);
						backupContacts = settings.getPendingContactCount() > 0 || hasContactForDownload || hasContactForPermanentDelete;
						logger.info("contact for sync: " + backupContacts);
					}
					if (backupImages) {
						boolean hasImageForDownload = RestFileSyncManager.getInstance(getApplicationContext())
								.getFilesForDownload(MediaType.IMAGE).size() > 0;
						logger.info("has IMAGE for hasForDownload: " + hasImageForDownload);
						boolean hasImageForPermanentDelete = RestFileSyncManager.getInstance(getApplicationContext())
								.getFilesForPermanentDelete(MediaType.IMAGE).size() > 0;
						logger.info("has IMAGE for PermanentDelete: " + hasImageForPermanentDelete);
						backupImages = settings.getPendingImageCount() > 0 || hasImageForDownload || hasImageForPermanentDelete;
						logger.info("IMAGE for sync: " + backupImages);
					}
					if (backupVideos) {
						boolean hasVideoForDownload = RestFileSyncManager.getInstance(getApplicationContext())
								.getFilesForDownload(MediaType.VIDEO).size() > 0;
						logger.info("has VIDEO for ForDownload: " + hasVideoForDownload);
						boolean hasVideoForPermanentDelete = RestFileSyncManager.getInstance(getApplicationContext())
								.getFilesForPermanentDelete(MediaType.VIDEO).size() > 0;
						logger.info("has VIDEO for PermanentDelete: " + hasVideoForPermanentDelete);
						backupVideos = settings.getPendingVideoCount() > 0 || hasVideoForDownload || hasVideoForPermanentDelete;
						logger.info("VIDEO for sync: " + backupVideos);
					}
				} else {
					// In one way mode only pending uploads count. The non short circuit & means
					// the pending counts are read even for types that are already off.
					backupContacts = backupContacts & (settings.getPendingContactCount() > 0);
					backupImages = backupImages & (settings.getPendingImageCount() > 0);
					backupVideos = backupVideos & (settings.getPendingVideoCount() > 0);
				}
				
				// The backoff is computed from the final flags but is used only in the branch
				// below where nothing is pending.
				int calculatedBackoff = BackoffCalculator.calculate(backupContacts, backupImages, backupVideos);

				if (!backupContacts && !backupImages && !backupVideos) { // None of the types has pending item for backup
					int backoff = settings.getBackoff();

					// A stored backoff of 0 is replaced by the calculated value and saved. A
					// stored value that BackoffCalculator rejects is reset to 20. Any other stored
					// value is kept. The chosen backoff is then written as the sync status.
					if (backoff == 0) {
						backoff = calculatedBackoff;
						settings.setBackoff(calculatedBackoff);
					} else if (!BackoffCalculator.isValid(backoff)){
						backoff = 20;
						settings.setBackoff(20);
					}

					settings.setSyncStatus(backoff);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncPendingBroadcastIntent);
					logger.info("Photo/Video/Contact has no pending item for backup");
				} else { 
					AutoSyncConnectionTypes syncSettings = settings.getAutoSyncConnectionTypes(null);
					boolean onWifi = NetworkUtil.getNetworkConnectivity(getApplicationContext()) == NetworkUtil.WIFI_CONNECTED;
					boolean isMobileConnected = false;

					// Mobile data counts only when the setting allows all connection types and
					// Wi-Fi is not connected; otherwise only Wi-Fi lets a sync start.
					if (syncSettings == AutoSyncConnectionTypes.ALL_TYPES) {
					// Mobile data may be used for backup as well
						isMobileConnected = !onWifi && NetworkUtil.isMobileDataConnected(getApplicationContext());
					} 

					// See if we are currently charging
					boolean onCharger = true;
					if (settings.isSyncOnlyWhileCharging() && !BatteryUtil.isCharging(getApplicationContext())) {
						onCharger = false;
					}
					// Check to see if battery is sufficiently charged
					Intent batteryIntent = getApplicationContext().registerReceiver(null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int minBatteryLife = settings.getMinBatteryLevel();
					boolean chargeOK = BatteryUtil.isBatteryLevelSufficient(batteryIntent, minBatteryLife);

					if ((onWifi || isMobileConnected) && onCharger && chargeOK) {
						SyncStatus2.startSync(getApplicationContext());
						logger.info("Sync has Started");
					} else {
						// Only the first failing reason is recorded, checked in the order network,
						// battery level, then charger. For example, with no network and a low
						// battery, only status 10 is set.
						if (!onWifi && !isMobileConnected) {
							logger.warn("Unable to start sync. Network Pending");
							settings.setSyncStatus(10);
						} else if (!chargeOK) {
						// Battery Level is not sufficient
							logger.warn("Unable to start sync. Battery Low");
							settings.setSyncStatus(110);
						} else if (!onCharger) {
						// Device is currently not charging
							logger.warn("Unable to start sync. Not Charging");
							settings.setSyncStatus(120);
						} else {
							logger.warn("Unable to start sync.Backup Pending");
							settings.setSyncStatus(20);
						}
						// The pending broadcast is sent for every reason the sync could not start.
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncPendingBroadcastIntent);
					}
				}
			}
		} else {
			logger.debug("Sync not started: setupComplete="+setupComplete+" syncRunning="+syncRunning+" setupSyncScanRunning="+setupSyncScanRunning);
		}

		// The system will not recreate this service after it is killed; it runs again only when
		// something starts it.
		return START_NOT_STICKY;
	}
}
