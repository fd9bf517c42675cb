package com.renratro.android.security.cloud;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.security.client.EventProcessor;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Handles intents by running one CloudConsultationTask on its worker thread.
 */
public class CloudConsultationService extends IntentService {
 static final Logger logger = LoggerFactory.getLogger(CloudConsultationService.class);
	private boolean started;

	
	public CloudConsultationService() {
		super("CloudConsultationService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// Ignore messages sent while the cloud consultation agent is currently running 
		if (!started) {
			// The flag is set before the task runs and is cleared only in onDestroy, so while
			// this instance lives, later intents start no second task.
			started = true;	
			CloudConsultationTask task = new CloudConsultationTask(this);
			// The task runs on this worker thread, so the service stays alive until it finishes.
			task.run();
		}
	}
	
	final boolean isCloudEnabled() {
		// Read from preferences on each call, so a change applies to the next check.
		boolean cloudEnabled = AppCatalogPrefs.getInstance(this).isCloudEnabled();
		logger.debug("Cloud consultation enabled: " + cloudEnabled);
		return cloudEnabled;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		started = false;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}


	final String getAppKey() {
		return AppCatalogPrefs.getInstance(this.getApplicationContext()).getAppKey();
	}

	final String getDeviceKey() {
		return AppSettings.getInstance(getApplicationContext()).getDeviceKey();
	}

	final EventProcessor getEventProcessor() {
		return EventProcessor.getInstance(this);
	}

	final CloudVerdict createVerdict() {
		return new CloudVerdict(this);
	}
	
}
