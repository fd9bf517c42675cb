/*
 * Handles the application reset broadcast by first stopping sync work and then wiping local sync
 * data. It stops the realtime sync service, and it stops the backup sync service when a sync is
 * reported running. After that it clears the file sync database, the contact sync database and the
 * contact sync state. Which file and contact manager gets cleared depends on the modes reported by
 * SyncModeProvider at the moment of the reset.
 */
package com.renratro.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.common.service.beans.BackupSyncService;
import com.renratro.android.sync.manager.FileSyncManager;
import com.renratro.android.sync.manager.SyncManager;
import com.renratro.android.sync.contact.manager.ContactStore;
import com.renratro.android.sync.contact.manager.ContactSyncManager;
import com.renratro.android.sync.config.mode.SyncModeProvider;
import com.renratro.android.sync.file.asyncml.manager.AsyncFileSyncManager;
import com.renratro.android.sync.file.rest.manager.RestFileSyncManager;
import com.renratro.android.sync.service.RealtimeSyncService;
import com.renratro.android.sync.util.SyncStatus2;
import com.renratro.android.util.locator.ServiceLocator;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Receives the application reset broadcast. It stops all sync related services and
 * clears their sync databases.
 */
public class ApplicationResetReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationResetReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
	// Any other broadcast, a null intent or an intent without an action is ignored, so nothing is
	// stopped or cleared.
	if (intent != null && intent.getAction() != null && intent.getAction().equals(Actions.ACTION_APPLICATION_RESET)) {
	    logger.info("Application Reset Received!! Stopping all sync related serviced and clearing up sync databases..");
	    
	    // Stop Realtime sync service
	    Intent realtimeSync = new Intent(context, RealtimeSyncService.class);
	    // Stopping a service that is not running is harmless on Android; stopService just returns
	    // false.
	    context.stopService(realtimeSync);
	    if (SyncStatus2.isSyncRunning(context)) {
		// Stop backup service if running
		Intent syncService = new Intent(context, ServiceLocator.getInstance().getImplementation(BackupSyncService.class));
		// The logged result is the boolean from stopService, which is true only if a running
		// service was actually stopped.
		logger.info("Stopping BackupSyncService that is currently running.. Result: " + context.stopService(syncService));
	    }
	    // Clear up media store database
	    FileSyncManager mediaManager = getFileSyncManager(context);
	    mediaManager.clearDatabase();
	    // Clear up contact store database;
	    SyncManager contactManager = getContactSyncManager(context);
	    contactManager.clearDatabase();
	    // For contacts both the stored records and the sync state are cleared; for files only the
	    // database is cleared.
	    contactManager.clearSyncState();
	}
    }

    /**
     * Returns the REST file manager when REST file mode is on, otherwise the AsyncFileSyncManager
     * singleton; both are used through the FileSyncManager type.
     */
    private FileSyncManager getFileSyncManager(Context context) {
	if (SyncModeProvider.getInstance().useRestFiles()) {
	    return RestFileSyncManager.getInstance(context);
	} else {
	    return AsyncFileSyncManager.getInstance(context);
	}
    }

    /**
     * Returns ContactStore when REST contact mode is on, otherwise ContactSyncManager; the caller
     * only needs the SyncManager clear methods.
     */
    private SyncManager getContactSyncManager(Context context) {
	if (SyncModeProvider.getInstance().useRestContacts()) {
	    return ContactStore.getInstance(context);
	} else {
	    return ContactSyncManager.getInstance(context);
	}
    }
}
