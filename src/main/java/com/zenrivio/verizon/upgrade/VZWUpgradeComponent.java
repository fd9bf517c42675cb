/*
 * On initialization, it sets up analytics and then posts five background tasks. Each task
 * registers one listener with the shared UpgradeListenerRegistry: notification, expiry, OOBE,
 * migration or pre-EULA. The registry is then started on the calling thread. Registrations run on
 * BackgroundExecutor while start() runs immediately, so the registry may start before some or all
 * listeners are registered. The shown code sets no order among the five registrations.
 */
package com.zenrivio.verizon.upgrade;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.analytics.VerizonAnalytics;
import com.zenrivio.verizon.notifications.ExpiryListener;
import com.zenrivio.verizon.notifications.MigrationListener;
import com.zenrivio.verizon.notifications.NotificationListener;
import com.zenrivio.verizon.preeula.PreEulaListener;
import com.zenrivio.verizonoobe.listeners.OobeListener;

public class VZWUpgradeComponent implements ComponentLifecycle {
	
	/**
	 * The application context is kept so that listeners and registry lookups made on background
	 * threads do not hold a short-lived context.
	 */
	private Context appContext;

    public VZWUpgradeComponent(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

	@Override
	public String getName() {
		return null;
	}

    @Override
    public void initialize() {
        Logger.debug("VZWUpgradeComponent", "VZWUpgradeComponent called");
        // Analytics is initialized synchronously, before any registration task is posted.
        VerizonAnalytics.init(appContext);
        registerNotificationListener();
        registerExpiryListener();
        registerOobeListener();
        registerMigrationListener();
        registerPreEulaListener();
        UpgradeListenerRegistry registry = UpgradeListenerRegistry.getInstance(appContext);
        // start() is called right after the five tasks are posted, without waiting for them to
        // run.
        registry.start();
    }

    /**
     * Each register method fetches the registry through getInstance inside its own runnable, so
     * all five registrations go to the same shared registry instance the initializer starts.
     */
    private void registerNotificationListener() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UpgradeListenerRegistry registry = UpgradeListenerRegistry.getInstance(appContext);
                registry.register(new NotificationListener(appContext));
            }
        });
    }

    private void registerExpiryListener() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UpgradeListenerRegistry registry = UpgradeListenerRegistry.getInstance(appContext);
                registry.register(new ExpiryListener(appContext));
            }
        });
    }

    private void registerOobeListener() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UpgradeListenerRegistry registry = UpgradeListenerRegistry.getInstance(appContext);
                registry.register(new OobeListener(appContext));
            }
        });
    }

    private void registerMigrationListener() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UpgradeListenerRegistry registry = UpgradeListenerRegistry.getInstance(appContext);
                registry.register(new MigrationListener(appContext));
            }
        });
    }

    private void registerPreEulaListener() {
        BackgroundExecutor.execute(new Runnable() {
            @Override public void run() {
                UpgradeListenerRegistry registry = UpgradeListenerRegistry.getInstance(appContext);
                registry.register(new PreEulaListener(appContext));
            }
        });
    }

    @Override
    public void reset() {

    }

    @Override
    public void onLowMemory() {

    }
}
