/*
 * Listens to license, scan, update, threat, settings, privacy and storage events and, when the
 * user is registered, sends an OverallStatusCommand built from the current protection, on-access
 * and privacy statuses. initialize registers for license changes and then calls onLicenseChanged,
 * which sets three static feature flags and registers or unregisters the matching observer groups
 * through refreshObservers. The scan callbacks share pendingThreats: onScanStarted clears it,
 * onThreatAdded fills it while a scan task is current, and onFinish counts it and passes it to
 * ScanReporter before clearing it. Times of the last scan and update are written into the VSM
 * config store.
 */
package com.zenrivio.sm;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.mmssuite.SAComponentHolder;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.engine.McsEngineUpdate;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.sm.commands.OverallStatusCommand;
import com.zenrivio.statusmonitor.resources.R;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.report.ScanReporter;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanTask;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateTask;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.storage.PrefsReader;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.ixsarix.dataStorage.DataStorage;

import java.util.LinkedList;
import java.util.List;

public class OverallStatusComponent implements PrivacyConfigChangedListener, ComponentLifecycle,
		ConfigFile.Listener, LicenseListener, ConfigStore.ConfigListener,
		McsUpdateMgr.UpdateStatusListener, DeviceScanManager.ScanListener,
		ThreatManager.ThreatEventListener {

	/**
	 * Set only by onLicenseChanged. Being static, they are shared by every instance, and
	 * sendStatusCommandAsync reads vsmEnabled through the class when its runnable runs.
	 */
	public static boolean aaEnabled = false;
	public static boolean saEnabled = false;
	public static boolean vsmEnabled = false;
	/**
	 * Holds the count from the most recent onFinish; it is reset to zero at the start of each
	 * count.
	 */
	int threatCount =0;
	/**
	 * Records of threats gathered during the current scan; emptied at scan start and again after
	 * onFinish has reported them.
	 */
	List<ThreatRecord> pendingThreats = new LinkedList<ThreatRecord>();

	private static final String logTag = OverallStatusComponent.class
			.getSimpleName();

	protected final Context context;

	/**
	 * Assigned only in registerVsmObservers; the status commands and the last-scan and last-update
	 * timestamps read it.
	 */
	private ConfigStore vsmConfig = null;
	private SdkManager sdkHandle = null;
	private DeviceScanManager deviceScanMgr = null;
	private McsUpdateMgr updateMgr = null;
	private ThreatManager threatMgr = null;
	/**
	 * Set in initialize before onLicenseChanged runs; reset and the MMS observer methods use it
	 * only when it is not null.
	 */
	private SAComponentHolder mmsSuiteAgent;


	public OverallStatusComponent(Context context, AttributeSet attrs) {
		this.context = context;
	}

	@Override
	public void initialize() {
		Logger.debug(logTag, "initialize");

		(new LicenseManager(context)).addListener(this);
		// Both report markers start empty on each initialize, so nothing from a previous run is
		// treated as already reported.
		DataStorage.getInstance(context).setLastStatusReport("");
		DataStorage.getInstance(context).setLastThreatReport("");
		mmsSuiteAgent = SAStorageAgent.getSettingsStorage(context);
		Logger.debug(logTag, "---------------- OverallStatusComponent" );
		// Must come after mmsSuiteAgent is assigned, because registerMmsObserver skips
		// registration while that field is null.
		onLicenseChanged(); // registers the observers of the licensed features
		initStatusSettings();
		DataStorage.getInstance(context).setStatusReported(false);
	}

	@Override
	public void reset() {
		Logger.debug(logTag, "clearUserData" );
		Logger.debug(logTag, " ------------------------- clearUserData -----");
		// Clears stored config, known threats, the log, the MMS agent state and the report
		// markers, leaving the component as initialize first leaves it.
		ConfigStore.getInstance(context).clear();
		PrefsReader.getInstance(context); // result unused; only the call is needed
		// Looks the threat manager up directly instead of using the field, so threats are cleared
		// even when the VSM observers were never registered.
		ThreatManager threatMgr = (ThreatManager) SdkManager.getInstance(context).getService("sdk:ThreatMgr");
		if (threatMgr != null) {
			threatMgr.clearThreats();
		}
		AppFileActions.clearLog(context);
		if (mmsSuiteAgent != null) {

			mmsSuiteAgent.reset();
		}
		DataStorage.getInstance(context).setLastThreatReport("");
		DataStorage.getInstance(context).setLastStatusReport("");
		DataStorage.getInstance(context).setStatusReported(false);
	}

	@Override
	public void onSettingChanged(String key, String value) {
		onScanSettingsChanged(key);
	}

	/**
	 * Sends a status update only for a registered user and only when the first argument is a
	 * String that StatusUtils accepts as a known setting key; a missing or non-String first
	 * argument does nothing.
	 */
	private void onScanSettingsChanged(Object... os) {
			if (PreferenceReader.getBoolean(context, "user_registered")) {
				if ((os.length > 0) && (os[0] instanceof String)) {
					String settingKey = (String) os[0];
					if (StatusUtils.isKnownSettingKey(settingKey)) {
						Logger.debug(logTag, "os ---------------- for Scan settings Change Completed!" );
						sendStatusCommandAsync();
					}
				}
			} else {
				Logger.debug(logTag, "User ---------------  is not registered. Do not send os settings Command!" );
			}
	}

	@Override
	public void onStarted(UpdateTask task) {
		Logger.debug(logTag, "Vsm CmdUpdateObserver onStart()" );
	}

	@Override
	public void onFinished(UpdateTask task, McsUpdate.Result result) {
		String verStr;
		verStr = McsEngineUpdate.getInstance().getUnifiedVersion();
		// Maps the task outcome to 0 for Succeeded and 1 for any other status.
		int status = McsUpdateMgr.Status.Succeeded == task.getStatus() ? 0 : 1;

		reportUpdate(status, verStr);
	}

	private void reportUpdate(Object... os) {
			if (PreferenceReader.getBoolean(context, "user_registered")) {
				// Milliseconds are divided down to whole seconds before storing, e.g. 12345 ms
				// becomes "12".
				long currentTime = System.currentTimeMillis() / 1000;
				vsmConfig.setValue("SETTINGS", "reportLastUpdate",
							Long.valueOf(currentTime).toString());
		} else {
			Logger.debug(logTag, "User ---------------  is not registered. Do not send os for Update Command!" );
		}
	}

	@Override
	public void onScanStarted(ScanTask cmd) {
		Logger.debug(logTag, "CmdScanObserver onStart()" );
		pendingThreats.clear();
	}

	@Override
	public void onFinish(ScanTask cmd, int result,
			List<ScanResult> unsettledResults) {
		Logger.debug(logTag, "CmdScanObserver onFinish()" );
		// A null task returns before anything else, so pendingThreats keeps its records until the
		// next scan starts.
		if(cmd == null) {
			return;
		}
		ProgressReport scanInfo = cmd.getProgressReport();
		if (scanInfo != null) {
			// Writes the last-scan time and sends a status command; it is skipped entirely when
			// the task has no progress report.
			reportScan(result, Long.valueOf(scanInfo.itemsScanned),
					Long.valueOf(scanInfo.infectedObjects));
		}
		// Counts only records with status "1". onThreatAdded always uses that status.
		threatCount = 0;
		for (ThreatRecord threat: pendingThreats) {
			if( threat.status.equals("1")) {
				threatCount++;
			}
		}
		// Only VSM scan requests that have a progress report reach ScanReporter; the scanned and
		// infected counts are narrowed from long to int for that call.
		if (cmd.getRequest() instanceof VsmScanRequest) {
			if (scanInfo != null ) {
				VsmScanRequest scanCmd = (VsmScanRequest) cmd.getRequest();
				ScanReporter.getInstance(this.context).report(result, (int)scanInfo.itemsScanned, (int)(scanInfo.infectedObjects), threatCount, unsettledResults, scanCmd.manual,pendingThreats);
			}
		}
		// Emptied after reporting so records from this scan are not counted again by a later
		// onFinish.
		pendingThreats.clear();
	}

	private void reportScan(Object... os) {
			if (PreferenceReader.getBoolean(context, "user_registered")) {

				long currentTime = System.currentTimeMillis() / 1000;
				vsmConfig.setValue("SETTINGS", "reportLastScan",
							Long.valueOf(currentTime).toString());
				sendStatusCommandAsync();
		} else {
			Logger.debug(logTag, "User ---------------  is not registered. Do not send os for Scan Command!" );
		}
	}

	@Override
	public void onThreatDetected(Threat threat) {
		// Builds a label such as "Worm: Foo (B)" from the type, name and variant.
		String threatName = threat.getType() + ": " + threat.getName() + " ("
				+ threat.getVariant() + ")";
		String threatInfo = threat.getInfectedObjName();
		// A null or empty infected-object name is replaced with the empty-value string resource.
		if (threatInfo == null || threatInfo.length() == 0) {
			threatInfo = context.getString(R.string.vsm_str_empty_value);
		}
		// Risk level comes from ThreatUtils; the command itself is built from the current statuses
		// read in sendDetectionCommand.
		sendDetectionCommand(threatName, threatInfo,
				Integer.valueOf(ThreatUtils.getRiskLevel(threat)), Integer.valueOf(0),
				Integer.valueOf(1));
	}

    @Override
    public void onThreatChanged(Threat threat, Threat threat2) {
    }

	@Override
	public void onThreatAdded(Threat threat) {
		// Threats are collected only while a scan runs. onFinish reports them as one batch.
		if ((pendingThreats != null) && (ScanLauncher.getCurrentTask(context) != null)) {
			String name = threat.getInfectedObjName();
			if (name == null || name.length() == 0) {
				name = context.getString(R.string.vsm_str_empty_value);
			}
			// Every record gets status "1", which is the only status onFinish counts.
			pendingThreats.add(new ThreatRecord(String.valueOf(1), name));
		}
		// Called whether or not a record was added above.
		sendIfNoThreats();
	}

	@Override
	public void onThreatRemoved(Threat threat) {
		sendIfNoThreats();
	}

	private void sendIfNoThreats() {
		// Sends only when no scan is running and the threat manager holds zero threats, e.g. after
		// the last remaining threat is removed.
		if (ScanLauncher.getCurrentTask(context) == null) {
			if (threatMgr.getThreatCount() == 0) {
				sendDetectionCommand(null, null, Integer.valueOf(0),
						Integer.valueOf(0), Integer.valueOf(0));
			}
		}
	}

	private void sendDetectionCommand(Object... os) {
		// Each detection command is executed on the calling thread, unlike sendStatusCommandAsync.
		if (PreferenceReader.getBoolean(context, "user_registered")) {
			new OverallStatusCommand(context, StatusUtils.getProtectionStatus(context),
					StatusUtils.getOasStatus(context, vsmConfig), StatusUtils.getPrivacyStatus(context),
					vsmEnabled).execute((CommandCallback) null);
			Logger.debug(logTag, "os --------------- for Detection Command Completed!" );
		} else {
			Logger.debug(logTag, "User ---------------  is not registered. Do not send os for Detection Command!" );
		}
	}

	@Override
	public void onScanObject(ScanTask cmd, ScanObj scanObj) {
	}

	@Override
	public void onScanObjectResult(ScanTask cmd, ScanObj scanObj,
			int result) {
	}

	@Override
	public void onScanResult(ScanTask cmd, ScanResult result) {
	}

	@Override
	public List<String> getExcludedItems() {
		return null;
	}

	@Override
	public void onCanceled(UpdateTask task) {
	}

	@Override
	public void onScanStopped(ScanTask cmd) {
	}

	@Override
	public String getName() {
		return "OverallStatus";
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onStorageChanged(ConfigFile wpf, String key) {
		// Only the "protection" key triggers a command; other keys are ignored.
		if (PreferenceReader.getBoolean(context, "user_registered")) {
			if (key.equals("protection")) {
				new OverallStatusCommand(context, StatusUtils.getProtectionStatus(context),
						StatusUtils.getOasStatus(context, vsmConfig), StatusUtils.getPrivacyStatus(context),
						vsmEnabled).execute((CommandCallback) null);
				Logger.debug(logTag, "os --------------- for WP status Command Completed!" );
			}
		} else {
			Logger.debug(logTag, "User ---------------  is not registered. Do not send os for WP Command!" );
		}
	}

	@Override
	public void onLicenseChanged() {
		Logger.debug(logTag, " ------------------------- license changed -----");
		// A feature is enabled only when it is both available and turned on in the license. The aa
		// and sa feature names come from string resources, while VSM uses the literal "vsm". An
		// unregistered user gets all three flags false, which unregisters every observer group.
		if (PreferenceReader.getBoolean(context, "user_registered")) {
			aaEnabled = (new LicenseManager(context)).isAvailable(context
					.getString(R.string.feature_aa))
					&& (new LicenseManager(context)).isFeatureEnabled(context
							.getString(R.string.feature_aa));
			saEnabled = (new LicenseManager(context)).isAvailable(context
					.getString(R.string.feature_sa))
					&& (new LicenseManager(context)).isFeatureEnabled(context
							.getString(R.string.feature_sa));
			vsmEnabled = (new LicenseManager(context))
					.isAvailable("vsm")
					&& (new LicenseManager(context))
							.isFeatureEnabled("vsm");
		} else {
			aaEnabled = false;
			saEnabled = false;
			vsmEnabled = false;
		}
		// Runs in both branches, so each license change re-syncs the listeners with the new flags.
		refreshObservers();
	}

	private void refreshObservers() {
		// Each of the three flags independently decides whether its observer group is registered
		// or removed.
		if (vsmEnabled) {
			registerVsmObservers();
		} else {
			unregisterVsmObservers();
		}

		if (saEnabled) {


			registerMmsObserver();
		} else {
			unregisterMmsObserver();
		}

		if (aaEnabled) {
			registerPrivacyObserver();
		} else {
			unregisterPrivacyObserver();
		}

	}

	private void registerVsmObservers() {

		// The services are fetched again on each registration and cast from getService results; a
		// null SDK handle leaves the manager fields as they were.
		vsmConfig = ConfigStore.getInstance(context);
		sdkHandle = SdkManager.getInstance(context);
		if (sdkHandle != null) {
			deviceScanMgr = (DeviceScanManager) sdkHandle
					.getService("sdk:DeviceScanMgr");
			updateMgr = (McsUpdateMgr) sdkHandle.getService("sdk:McsUpdateMgr");
			threatMgr = (ThreatManager) sdkHandle
					.getService("sdk:ThreatMgr");
		}

		// Each registration is guarded by a null check, so a missing service only skips that one
		// listener.
		if (vsmConfig != null) {
			Logger.debug(logTag, "register VsmConfig Observer For Command" );
			vsmConfig.registerListener(this);
		}
		if (deviceScanMgr != null) {
			Logger.debug(logTag, "register DeviceScan Observer For Command" );
			deviceScanMgr.addListener(this);
		}
		if (updateMgr != null) {
			Logger.debug(logTag, "register Update Observer For Command" );
			updateMgr.registerUpdateObserver(this);
		}
		if (threatMgr != null) {
			Logger.debug(logTag, "register Threat  Observer For Command" );
			threatMgr.registerListener(this);
		}
	}

	private void unregisterVsmObservers() {
		// Uses the references stored by the last registerVsmObservers; if that never ran, all are
		// null and nothing is removed.
		if (vsmConfig != null) {
			vsmConfig.unregisterListener(this);
		}
		if (deviceScanMgr != null) {
			deviceScanMgr.removeListener(this);
		}
		if (updateMgr != null) {
			updateMgr.unregisterUpdateObserver(this);
		}
		if (threatMgr != null) {
			threatMgr.unregisterListener(this);
		}
	}

	private void registerMmsObserver() {
		// Does nothing when initialize found no settings storage agent.
		if(null != mmsSuiteAgent)
			mmsSuiteAgent.registerListener(this);
	}

	private void unregisterMmsObserver() {
		if(null != mmsSuiteAgent)
			mmsSuiteAgent.unregisterListener(this);
	}

	private void registerPrivacyObserver() {

		// Subscribes to privacy config changes so onSettingChanged can forward known scan-setting
		// keys.
		PrivacyConfigMgr.getInstance(context).registerConfigChangedListener(this);
	}

	private void unregisterPrivacyObserver() {

		PrivacyConfigMgr.getInstance(context).unregisterConfigChangedListener(this);
	}

	private void initStatusSettings() {

		// Called once from initialize, after the license observers are in place.
		StatusSettings.init(context, ConfigStore.getInstance(context));
	}

	private void sendStatusCommandAsync() {
		// The three statuses are read on the calling thread and captured as finals, so the command
		// reflects the state at event time, while vsmEnabled is read when the runnable executes.
		final int protectionStatus = StatusUtils.getProtectionStatus(context);
		final int oasStatus = StatusUtils.getOasStatus(context, vsmConfig);
		final int privacyStatus = StatusUtils.getPrivacyStatus(context);

		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// Any exception from building or running the command is caught and logged, so it
				// does not propagate out of the background task.
				try{
				OverallStatusCommand osCommand = new OverallStatusCommand(context,
																	protectionStatus,
																	oasStatus,
																	privacyStatus,
																	OverallStatusComponent.vsmEnabled);
				osCommand.execute((CommandCallback) null); // Execute the command
				Logger.debug(logTag, "os --------------- OS Command firing is Completed!" );
				} catch (Exception ex) {
					// 6: error log level
					if (Logger.isLoggable(logTag, 6)) {
						Logger.error(logTag, ex.getMessage(), ex);
					}
				}
			}
		});

	}


	@Override
	public void onConfigChanged(String key) {
		// Only the on-access status key triggers a command; other config keys are ignored.
		if ("apconfig_oas_status".equals(key)) {
			if (PreferenceReader.getBoolean(context, "user_registered")) {
				Logger.debug(logTag, "os --------------- for AP status Command Completed!" );
				new OverallStatusCommand(context, StatusUtils.getProtectionStatus(context),
						StatusUtils.getOasStatus(context, vsmConfig), StatusUtils.getPrivacyStatus(context),
						vsmEnabled).execute((CommandCallback) null);
			} else {
				Logger.debug(logTag, "User ---------------  is not registered. Do not send os for AP !" );
			}
		}
	}

	@Override
	public void onStatusChanged(McsUpdate.Status updateStatus) {

	}

	/**
	 * status "1" marks a threat counted by onFinish.
	 */
	public static class ThreatRecord {
		/**
		 * Status "1" is written by onThreatAdded; name is the infected object name or the
		 * empty-value resource string.
		 */
		public String status;
		public String name;

		/**
		 * Package-private, so records are created only within this package, as onThreatAdded does.
		 */
		ThreatRecord(String status, String name) {
			this.status = status;
			this.name = name;
		}
	}
}
