package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.config.ConfigHolder;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.util.AppLog;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorRuntime;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.MonitorChecker;
import com.zenrivio.sa.resources.R;
import com.zenrivio.utils.PermissionUtils;

/**
 * Keeps the SiteAdvisor service in step with the license and config, and mirrors the accessibility
 * state into SA storage.
 */
public class SAComponent implements ComponentLifecycle, LicenseListener, MMSAccessibilityService.AccessibilityServiceListener {
    private final Context context;

	public SAComponent(Context context, AttributeSet attrs) {
        // The application context is stored, so the component never holds an activity.
        this.context = context.getApplicationContext();
    }
	
    @Override
	public String getName() {
		return "sa";
	}
    
	@Override
	public void initialize() {
        // The listener is added before the current value is stored, so a change arriving in
        // between is still recorded.
        MonitorChecker.getInstance(context).addListener(this);
        SAStorageAgent.getSettingsStorage(context).edit().putBoolean("accesibility_enabled",
                MonitorChecker.getInstance(context).isAccessibilityEnabled()).apply();
        // Registering does not sync by itself. The direct call that follows applies the current
        // license at once.
        new LicenseManager(context).addListener(this);
        //attempt to start SA service
        onLicenseChanged();
    }

	@Override
    public void onLicenseChanged() {
		syncSiteAdvisorService(context);
    }


	/**
	 * Starts the service only when the SA feature is licensed and the config enables SA. Otherwise
	 * it stops the service. Returns whether the service is running afterwards. Static synchronized
	 * shares one class lock with shutdownSiteAdvisor and getSaConfig.
	 */
	static synchronized boolean syncSiteAdvisorService(Context context) {
		final String TAG = "SAComponenet";
		boolean state = false;
		boolean reset = false;
        final LicenseManager licenseManager = new LicenseManager(context);
        if(licenseManager.isFeatureEnabled(context.getString(R.string.feature_sa))
                && getSaConfig(context) != null && getSaConfig(context).isSaEnabled()) {
			Logger.debug(TAG, "MMS Licensing indicates SA be enabled as a component.");
			SiteAdvisorRuntime.getInstance(context).start();
		}
		else {
			reset = true;
			Logger.debug(TAG, "MMS Lincensing indicates SA be disabled as a component.");
		}
		
		if (reset) {
			AppLog.info("Calling teardown for SA.");
			shutdownSiteAdvisor(context);
		}
		state = SiteAdvisorRuntime.getInstance(context).isRunning();
		return state;
	}

	static synchronized void shutdownSiteAdvisor(Context context) {
		// Stops only a running service.
		if (SiteAdvisorRuntime.getInstance(context).isRunning()) {
			try {
				SiteAdvisorRuntime.getInstance(context).stop();
			} catch (Throwable e) {
				AppLog.error("Error while shutting down SA", e);
			}
		}
	}

	/**
	 * Returns null when the holder cannot be created or holds no config.
	 */
	public static synchronized ConfigHolder.Config getSaConfig(Context context) {
		ConfigHolder.Config saConfig = null;
		// Initialize the holder if it is not set yet
		if (ConfigHolder.getInstance() == null) {
			// Lazily creates the holder on first use.
			ConfigHolder.init(context);
		}
		boolean isSaSetting = false;
		if (ConfigHolder.getInstance() != null) {
			saConfig = ConfigHolder.getInstance().config;
			if (saConfig != null) {
				isSaSetting = true;
			}
		}
		if(!isSaSetting) {
			AppLog.info("Invalid SA configuration, unable to initialize SA config object");
		}
		return saConfig;
	}

	@Override
	public void onAccessibilityEventReceived(AccessibilityEvent event) {
		// Not of interest to SA
	}

	@Override
	public void onAccessibilityServiceStatusChanged(boolean enabled) {
        SAStorageAgent.getSettingsStorage(context).edit().putBoolean("accesibility_enabled", enabled).apply();
	}

	//When memory is low, this method will call.
	@Override
	public void onLowMemory() {
		// Not of interest to SA
	}
    //To reset the component
    @Override
	public void reset() {
		// Not of interest to SA
	}
    
	/**
	 * Permissions required at runtime for Web Protection in Web Browsers
	 * 
	 * @return Required permissions
	 */
    public static String[] getRequiredPermissions() {
    	if (isOreoOrLater()) {
    		// Requested only above API 26. On 8.0 itself and below the array is empty, so nothing
    		// is requested.
    		return new String[] { "android.permission.ACCESS_FINE_LOCATION" };
    	}
    	else return new String[] { };
    }

	/**
	 * Checks if any of the required permission is not yet granted
	 * @return true if a required permission is missing
	 */
    public static boolean hasMissingPermissions(Context context) {
		return !PermissionUtils.hasPermissions(context, getRequiredPermissions());
	}

	/**
	 * Helper method to determine if the Android version is later than 8.0/Oreo
	 * @return true on API levels above 26
	 */
	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
	}

}
