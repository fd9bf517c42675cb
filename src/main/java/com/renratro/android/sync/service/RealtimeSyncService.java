/*
 * Watches the image, video and contact content URIs while realtime sync is on. onCreate builds
 * three observers, registers each with the content resolver and calls MediaObserver.start.
 * onDestroy unregisters the same three instances and calls MediaObserver.stop, so the observers
 * must stay in fields between the two calls. Binding is not supported, and the service is returned
 * as sticky so the system restarts it after killing it.
 */
package com.renratro.android.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.sync.observer.ContactObserver;
import com.renratro.android.sync.observer.MediaObserver;
import com.renratro.android.sync.observer.MediaTypeObserver;
import com.renratro.android.sync.models.MediaType;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class RealtimeSyncService extends Service {
	private static final Logger logger = LoggerFactory.getLogger(RealtimeSyncService.class);

	private MediaObserver imageObserver;
	private MediaObserver videoObserver;
	private MediaObserver contactObserver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		logger.info("Starting Realtime sync service");

		imageObserver = new MediaTypeObserver(getApplicationContext(), MediaType.IMAGE);
		videoObserver = new MediaTypeObserver(getApplicationContext(), MediaType.VIDEO);
		contactObserver = new ContactObserver(getApplicationContext());

		// notifyForDescendants is false, so changes to child URIs below the observed URI are not
		// delivered.
		getApplicationContext().getContentResolver().registerContentObserver(imageObserver.getUri(), false,
				imageObserver);
		getApplicationContext().getContentResolver().registerContentObserver(videoObserver.getUri(), false,
				videoObserver);
		getApplicationContext().getContentResolver().registerContentObserver(contactObserver.getUri(), false,
				contactObserver);

		MediaObserver.start(getApplicationContext());

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		logger.info("Stopping Realtime sync service");

		getApplicationContext().getContentResolver().unregisterContentObserver(imageObserver);
		getApplicationContext().getContentResolver().unregisterContentObserver(videoObserver);
		getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);

		MediaObserver.stop(getApplicationContext());

		super.onDestroy();
	}

}
