/*
 * Reacts to the sync complete broadcast in one of two ways. If the sync ended with errors, it
 * tells the listener given at construction. If there were no errors but images, videos or contacts
 * became pending while the backup ran, it starts StartSyncService again so those items are picked
 * up.
 */
package com.renratro.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.sync.observer.MediaObserver;
import com.renratro.android.sync.service.StartSyncService;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Because the constructor takes a listener, this receiver has to be created and registered in code
 * rather than declared for the system to instantiate.
 */
public class RealtimeSyncCompleBroadcastReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory
			.getLogger(RealtimeSyncCompleBroadcastReceiver.class);

	private MediaObserver.MediaObserverListener listener;

	public RealtimeSyncCompleBroadcastReceiver(MediaObserver.MediaObserverListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Actions.ACTION_SYNC_COMPLETE)) {
			Bundle b = intent.getExtras();
			// Missing extras or a missing error flag both count as success, since the flag
			// defaults to false.
			if (b != null
					&& b.getBoolean("com.renratro.android.extra.synccomplete.witherrors", false)) {
				// When errors are reported, the pending counts are not checked, so no new sync is
				// started from this receiver.
				listener.onSyncCompletedWithErrors();
			} else if (AppSettings2.getInstance(context).getPendingImageCount() > 0
					|| AppSettings2.getInstance(context).getPendingVideoCount() > 0
					|| AppSettings2.getInstance(context).getPendingContactCount() > 0) {
				logger.info("Calling backup service again due to media change while backup was on-going..");
				Intent i = new Intent(context, StartSyncService.class);
				context.startService(i);
			}

		}
	}
}
