/*
 * Sets up and switches the virus scan module. initialize stores an instance ID and the
 * auto-telemetry flag in PreferenceHelper and initializes VirusScanManager with the current
 * holder's builder. It then pushes cloud, cave and detection settings from preferences into
 * McsEnv, starts the scan engine and finally enables the module. Enabling or disabling goes to
 * VirusScanManager, the OasLauncher and, when the current InitBuilderHolder allows it, the
 * McsPendingScanMgr. As a property listener, the component reapplies the McsEnv settings whenever
 * a key those settings read changes.
 */
package com.zenrivio.vsm.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.component.Component;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.impl.McsPendingScanMgr;
import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.mcs.engine.McsEnv;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.sdk.vsm.SDKVSMInitBuilder;
import com.zenrivio.sdk.vsm.VSMProperties;
import com.zenrivio.sdk.vsm.builder.VSMSDKConfig;

import app.manager.VirusScanManager;
import com.zenrivio.vsm.impl.observer.VsmInitBuilder;
import com.zenrivio.vsm.impl.realtime.OasLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * VSM Component class. This class implements the life cycle of the virus scan module.
 *
 */
public class VsmComponent implements Component, PropertiesImpl.PropertyListener {

	/**
	 * Pairs an optional SDKVSMInitBuilder, which is passed to VsmInitBuilder during initialize,
	 * with a flag. When that flag is false, setPendingScanEnabled skips the pending scan manager.
	 */
	public static class InitBuilderHolder {
		private final boolean caveEnabled;

		public InitBuilderHolder(boolean isCaveEnabled) {
			this.caveEnabled = isCaveEnabled;
		}

		public InitBuilderHolder setInitBuilder(SDKVSMInitBuilder b) {
			initBuilder = b;
			return this;
		}

		public boolean getEnabled() {
			return caveEnabled;
		}

		public SDKVSMInitBuilder getInitBuilder() {
			return initBuilder;
		}

		private SDKVSMInitBuilder initBuilder = null;
	}

	private final VSMSDKConfig settings;

	private InitBuilderHolder currentHolder;
	private final Context appContext;

	private final VsmInitBuilder initHelper;

	private final static String TAG = "SDKVSMComponent";
	/**
	 * Keys whose change makes handlePropertyChange re-run initMcs. They are matched
	 * case-sensitively, unlike the vsm.ca.* keys that are checked separately there.
	 */
	private static final List<String> PROPERTY_KEYS = new ArrayList<String>();

	static {
		PROPERTY_KEYS.add("com.zenrivio.vsm.cc.ss.ur");
		PROPERTY_KEYS.add("com.zenrivio.vsm.cc.ss.kk");
		PROPERTY_KEYS.add("com.zenrivio.vsm.affid");
		PROPERTY_KEYS.add("cloud.enhance_scan_api");
		PROPERTY_KEYS.add("gaid");
		PROPERTY_KEYS.add("origin_country");
		PROPERTY_KEYS.add("gaid_opt_out");
		PROPERTY_KEYS.add("cloud.client_version");
		PROPERTY_KEYS.add("cloud.client_country_code");
		PROPERTY_KEYS.add("cloud.ttl_for_safe_app");
		PROPERTY_KEYS.add("cloud.ttl_for_unknown_app");
		PROPERTY_KEYS.add("mcs.infection_server_url");
		PROPERTY_KEYS.add("mcs.infection_server_key");
		PROPERTY_KEYS.add("mcs.disable_autotelemetry");
		PROPERTY_KEYS.add("mcs.instance_id");

	}

	private final InitBuilderHolder defaultHolder;

	public VsmComponent(final Context context, final VSMSDKConfig config) {
		settings = config;
		// The default holder has its flag set to true and no builder.
		defaultHolder = new InitBuilderHolder(true);
		currentHolder = defaultHolder;
		// Only the application context is kept, so the component does not hold on to a
		// shorter-lived context passed in by the caller.
		appContext = context.getApplicationContext();
		initHelper = new VsmInitBuilder(appContext);
	}

	@Override
	public void initialize() {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "initialization begin");
		}

		// The instance ID and the auto-telemetry flag must be in preferences before initMcs reads
		// them into the McsEnv settings. enable runs last, after the engine is set up.
		ensureInstanceId();
		applyAutoTelemetry();
		initEngineUpdate();
		initMcs();
		enable();

		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "initialization completed");
		}
	}

	public void setCurrentHolder(InitBuilderHolder holder) {
		// Null restores the default holder, so currentHolder is never null.
		if (holder != null) {
			currentHolder = holder;
		} else {
			currentHolder = defaultHolder;
		}
	}

	@Override
	public void onLowMemory() {

	}

	@Override
	public void onConfigurationChanged() {

	}

	@Override
	public void reset() {

	}

	@Override
	public void onPropertyChanged(String key, Object newVal) {
		handlePropertyChange(key);
	}

	@Override
	public String getName() {
		return "vsm.virus.scan";
	}

	/**
	 * This method enables VirusScan module.
	 */
	public void enable() {
		setEnabled(true);
	}

	public boolean isEnabled() {
		final VirusScanManager sdkMgr = VirusScanManager.getInstance(appContext);
		// Reports false when no VirusScanManager instance is available.
		if (sdkMgr != null) {
			return sdkMgr.isEnabled();
		}
		return false;
	}

	/**
	 * This method disables VirusScan module.
	 */
	public void disable() {
		setEnabled(false);
	}

	private static String getClientName(final Context context) {
		return context.getPackageName();
	}

	/**
	 * Missing strings become empty and missing flags become false. The two flags are stored as 1
	 * or 0.
	 */
	private void applyCaveSettings(final McsEnv.MCSettings mcSettings, final PreferenceHelper pref) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "addCaveProperties called");
		}

		final String caveSafeSampleUrl = pref.getString("vsm.ca.ss.ur", "");
		final String caveSafeSampleApiKey = pref.getString("vsm.ca.ss.app.kk", "");
		final String caveSafeSampleSharedKey = pref.getString("vsm.ca.ss.shared.kk", "");
		final boolean bForceUseCave = pref.getBoolean("vsm.ca.force.use", false);
		final boolean bCanUseCave = pref.getBoolean("vsm.ca.can.use", false);
		final int lookupOpt = pref.getInt("vsm.ca.lupopt", -1);
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			// keys are masked so that they never reach the log
			Tracer.d(TAG, "addCaveProperties has Cave prop url:" + caveSafeSampleUrl
					+ ", key:" + (TextUtils.isEmpty(caveSafeSampleApiKey) ? "" : "***")
					+ ", sharedKey:" + (TextUtils.isEmpty(caveSafeSampleSharedKey) ? "" : "***")
					+ ", force:" + bForceUseCave + ", can:" + bCanUseCave
					+ ", opt:" + lookupOpt);
		}

		final McsEnv.MCSCaveSettings caveSettings = new McsEnv.MCSCaveSettings();
		caveSettings.caveServerURL = caveSafeSampleUrl;
		caveSettings.caveServerAppKey = caveSafeSampleApiKey;
		caveSettings.caveServerSharedKey = caveSafeSampleSharedKey;
		caveSettings.forceUseCave = bForceUseCave ? 1 : 0;
		caveSettings.canUseCave = bCanUseCave ? 1 : 0;

		McsEnv.CaveOptimization caveOpt = null;
		// A lookup value that matches none of the three constants leaves caveOptimization null.
		if (VSMProperties.CAVE_LOOKUP_OPTIMIZATION_NONE == lookupOpt) {
			caveOpt = McsEnv.CaveOptimization.LOOKUP_OPTIMIZATION_NONE;
		} else if (VSMProperties.CAVE_LOOKUP_OPTIMIZATION_DISABLE_ALL_NO_DAT_LOOKUPS == lookupOpt) {
			caveOpt = McsEnv.CaveOptimization.LOOKUP_OPTIMIZATION_DISABLE_ALL_NO_DAT_LOOKUPS;
		} else if (VSMProperties.CAVE_LOOKUP_OPTIMIZATION_DISABLE_UNKNOWN_NO_DAT_LOOKUPS == lookupOpt) {
			caveOpt = McsEnv.CaveOptimization.LOOKUP_OPTIMIZATION_DISABLE_UNKNOWN_NO_DAT_LOOKUPS;
		}
		caveSettings.caveOptimization = caveOpt;
		mcSettings.caveSettings = caveSettings;
	}

	private void ensureInstanceId() {
		final PreferenceHelper pref = PreferenceHelper.getInstance(appContext);
		// An ID already stored in preferences is kept. Otherwise the config's instanceId is used,
		// and if that is also empty a random UUID string is generated. Storing the ID lets later
		// starts reuse it.
		final String instanceId = pref.getString("mcs.instance_id", null);
		if (TextUtils.isEmpty(instanceId)) {
			String candiId = settings == null ? null : settings.instanceId;
			if (TextUtils.isEmpty(candiId)) {
				candiId = generateInstanceId();
				if (Tracer.isLoggable(TAG, Log.DEBUG)) {
					Tracer.d(TAG, "Generated default Initialized IID:" + candiId);
				}
			}
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "Initialized IID:" + candiId);
			}
			pref.setString("mcs.instance_id", candiId);
		}
	}

	private static String generateInstanceId() {
		return UUID.randomUUID().toString();
	}

	private void initEngineUpdate() {
		final VirusScanManager sdkMgr = VirusScanManager.getInstance(appContext);
		if (sdkMgr != null) {
			// The current holder's builder may be null. notifyInitializationEnd runs only after
			// VirusScanManager.initialize has returned.
			initHelper.setInitBuilder(currentHolder.getInitBuilder());
			sdkMgr.initialize(initHelper);
			initHelper.notifyInitializationEnd();
		}
		// The McsEngineUpdate instance is obtained even when no VirusScanManager exists.
		McsEngineUpdate.getInstance();
	}

	private void initMcs() {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "initMcs called");
		}
		// The settings are stored in McsEnv before the two scan engine calls, and each of those
		// calls fetches the engine parameters anew.
		applyMcsSettings(appContext);
		applyDetectionSettings();
		McsScanEngine.initEnv(appContext, McsEnv.getScanEngineParams(appContext));
		McsScanEngine.updateEnv(McsEnv.getScanEngineParams(appContext));
	}

	private void applyMcsSettings(final Context context) {
		final McsEnv.MCSettings mcSettings = new McsEnv.MCSettings();
		final PreferenceHelper pref = PreferenceHelper.getInstance(appContext);

		final String ssUrl = pref.getStringValue("com.zenrivio.vsm.cc.ss.ur");
		final String ssKey = pref.getStringValue("com.zenrivio.vsm.cc.ss.kk");

		mcSettings.serverURL = ssUrl;
		mcSettings.serverKey = ssKey;

		applyCaveSettings(mcSettings, pref);

		mcSettings.locale = Locale.getDefault().toString();
        // An empty affid is sent as "0" in the settings, but applyMcsAffId then sets no mcs_affid
        // parameter.
        String affId = pref.getStringValue("com.zenrivio.vsm.affid"); //ensure affid
		if (TextUtils.isEmpty(affId)) {
			affId = "0";
		}

		mcSettings.affId = affId;
		mcSettings.sendEnhanceInfo = pref.getBoolean("cloud.enhance_scan_api", true);
		mcSettings.client_name = getClientName(context);
		// The instance ID written by ensureInstanceId serves as both client_uuid and instanceId.
		mcSettings.client_uuid = (pref.getString("mcs.instance_id", ""));
		mcSettings.disableAutoTelemetry = (pref.getBoolean("mcs.disable_autotelemetry", false));

		mcSettings.instanceId = mcSettings.client_uuid;
		mcSettings.gaid = (pref.getString("gaid", ""));
		mcSettings.originCountry = (pref.getString("origin_country", ""));
		// Defaults apply when a key is unset: gaid_opt_out is 2, the safe-app TTL is 168 and the
		// unknown-app TTL is 24.
		mcSettings.gaidOptOut = (pref.getInt("gaid_opt_out", 2));
		mcSettings.clientVersion = (pref.getString("cloud.client_version", ""));
		mcSettings.clientCountryCode = (pref.getString("cloud.client_country_code", ""));
		mcSettings.ttlSafeAppHour = (pref.getInt("cloud.ttl_for_safe_app", 168));
		mcSettings.ttlUnknownAppHour = (pref.getInt("cloud.ttl_for_unknown_app", 24));
		McsEnv.setMCSettings(appContext, mcSettings);

		applyMcsAffId(pref);
	}

	private void applyMcsAffId(final PreferenceHelper pref) {
        String key = pref.getStringValue("com.zenrivio.vsm.affid");
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "setMcsAffId for Key:" + key);
		}
		// Nothing is set for an empty affid value.
		if (!TextUtils.isEmpty(key)) {
			McsEnv.setParam("mcs_affid", key);
		}
	}

	private void applyDetectionSettings() {
		final PreferenceHelper pref = PreferenceHelper.getInstance(appContext);

		final String serverURL = pref.getStringValue("mcs.infection_server_url");
		final String serverKey = pref.getStringValue("mcs.infection_server_key");

		final McsEnv.MCDetSettings mcDetSettings = new McsEnv.MCDetSettings();
		mcDetSettings.serverURL = serverURL;
		mcDetSettings.serverKey = serverKey;

		McsEnv.setMCDetSettings(mcDetSettings);
	}

	private void applyAutoTelemetry() {
		final PreferenceHelper pref = PreferenceHelper.getInstance(appContext);
		// Without a config the flag is written as false, so every initialize overwrites whatever
		// value was stored before.
		if (settings == null) {
			pref.setBoolean("mcs.disable_autotelemetry", false);
		} else {
			pref.setBoolean("mcs.disable_autotelemetry", settings.disableAutoTelemetry);
		}
	}

	private void handlePropertyChange(String key) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "handlePropertyChange for Key:" + key);
		}
		final PreferenceHelper pref = PreferenceHelper.getInstance(appContext);
		// affid is also in PROPERTY_KEYS, so a change to it applies mcs_affid here and again
		// inside initMcs.
		if ("com.zenrivio.vsm.affid".equalsIgnoreCase(key)) {
			applyMcsAffId(pref);
		}

		// The vsm.ca.* keys are the preferences that applyCaveSettings reads. A change to any
		// listed key rebuilds every McsEnv setting and repeats the engine environment calls, not
		// just the changed value.
		if (PROPERTY_KEYS.contains(key) || "vsm.ca.lupopt".equalsIgnoreCase(key)
				|| "vsm.ca.force.use".equalsIgnoreCase(key)
				|| "vsm.ca.ss.ur".equalsIgnoreCase(key)
				|| "vsm.ca.ss.app.kk".equalsIgnoreCase(key)
				|| "vsm.ca.ss.shared.kk".equalsIgnoreCase(key)
				|| "vsm.ca.can.use".equalsIgnoreCase(key)) {

			initMcs();
		}
	}

	/**
	 * Each of the three targets is switched in turn. A missing VirusScanManager or OasLauncher is
	 * skipped without stopping the rest.
	 */
	private void setEnabled(final boolean bYes) {
		final VirusScanManager sdkMgr = VirusScanManager.getInstance(appContext);
		if (sdkMgr != null) {
			sdkMgr.setEnabled(bYes);
		}
		setScanAgentEnabled(bYes);
		setPendingScanEnabled(bYes);
	}

	private void setScanAgentEnabled(final boolean bYes) {
		final OasLauncher oasLauncher = OasLauncher.getInstance(appContext);
		if (oasLauncher != null) {
			if (bYes) {
				oasLauncher.start();
			} else {
				oasLauncher.stop();
			}
		}
	}

	private void setPendingScanEnabled(final boolean bYes) {
		// With the holder flag false, pending scans are neither started nor stopped.
		if (!currentHolder.getEnabled()) {
			return;
		}
		final McsPendingScanMgr pedingScanMgr = McsPendingScanMgr.getInstance(appContext);
		if (bYes) {
			pedingScanMgr.start();
		} else {
			pedingScanMgr.stop();
		}
	}
}
