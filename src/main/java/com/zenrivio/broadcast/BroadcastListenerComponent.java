/*
 * Starts the system broadcast listener service as a foreground service, on initialize and again on
 * every license change. It starts only on Android 8.0 or later, when the sticky notification is
 * enabled both by StickyNotificationHelper and by settings, and when no Mips service is available.
 * initialize subscribes to license changes on a new LicenseManager, and only after the first start
 * attempt.
 */
package com.zenrivio.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.notificationtray.StickyNotificationHelper;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

public class BroadcastListenerComponent implements ComponentLifecycle,LicenseListener {

	private final Context appContext;

	public BroadcastListenerComponent(Context context, AttributeSet attrs) {
        // Keeping only the application context keeps this long-lived component from holding onto
        // whatever context created it.
        appContext = context.getApplicationContext();
	}

    @Override
    public String getName() {
        return "braodcastListener";
    }

    @Override
    public void initialize() {
		startListenerService();
		LicenseManager lm = new LicenseManager(appContext);
		lm.addListener(this);
    }

	private void startListenerService()    {
		SettingsStore settingsStore = SettingsStore.getInstance(appContext.getApplicationContext());
		boolean stickyNotificationEnabled = settingsStore.isStickyNotificationEnabled();

		// All four conditions must hold. The version check also guards startForegroundService,
		// which exists only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				StickyNotificationHelper.isEnabled(appContext, "sticky") &&
				stickyNotificationEnabled &&
				!CommonPhoneUtils.isMipsServiceAvailable(appContext)) {
			Intent brodcastListeningServiceIntent = IntentFactory.createIntent(appContext,
					"com.zenrivio.system.broadcast.listener");
			appContext.startForegroundService(brodcastListeningServiceIntent);
		}
	}

    @Override
    public void onLowMemory() {
    }

    @Override
    public void reset() {
    }

	/**
	 * Re-runs the same checks. If the service is already running, starting it again only delivers
	 * another onStartCommand.
	 */
	@Override
	public void onLicenseChanged() {
		startListenerService();
	}
}
