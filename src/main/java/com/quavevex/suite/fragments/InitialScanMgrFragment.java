/*
 * Drives the first-run device scan from a fragment. On creation it checks that a licensed feature
 * is enabled and the privacy scan mode allows it, then starts a delayed full app-privacy scan in
 * the background. Dialog 0 lets the user choose scan type 0 or 1. On submit the choice is stored,
 * progress dialog 1 stays up while a serial background task writes it, and a device scan task
 * starts unless one is already flagged or the stored status rules it out. That task checks storage
 * permission, opening a permission guide for result code 10001 when needed, and otherwise applies
 * the scan profile and starts the device scan. appContext is set in onAttach and used by every
 * background step.
 */
package com.quavevex.suite.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.mms.resources.R;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.utils.ScanStatusStore;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.config.ScanConfig;
import com.zenrivio.vsm.core.scan.ScanTask;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.storage.PrefsReader;
import com.zenrivio.widget.RadioButton;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.LinkedList;
import java.util.List;

public class InitialScanMgrFragment extends BaseFragment implements LicenseListener {
	private Context appContext = null;
	/**
	 * Static, so the flag is shared by every instance of this fragment; the scan task sets it
	 * while its runnable runs, and the submit handler reads it before starting another.
	 */
	private static boolean scanRunning = false;
	/**
	 * Set by the chooser (0 = performance row, 1 = security row) and later overwritten from
	 * ScanConfig in startVSMScanService.
	 */
	private int vsmInitialScanType;

	/**
	 * Posted to the serial executor on submit. It writes the chosen type, then dismisses progress
	 * dialog 1 on the UI thread. If the fragment is no longer attached it returns early and leaves
	 * the dialog up.
	 */
	private Runnable saveTypeRunnable = new Runnable() {
		public void run() {
			final Activity activity = getActivity();
			if (activity == null)
				return;

			saveOdsType(vsmInitialScanType);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					dismissDialog(1);
				}
			});
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 builds the scan-type chooser and id 1 the progress dialog; any other id goes to the
		// base class.
		if (id == 0) {
			return createScanTypeDialog();
		} else if (id == 1) {
			return createProgressDialog();
		}

		return super.onCreateDialog(id);
	}

	private Dialog createProgressDialog() {
		ProgressDialog dlg = new ProgressDialog(getActivity());
		dlg.setMessage(getActivity().getString(R.string.vsm_scan_profile_applying));
		return dlg;
	}


	private Dialog createScanTypeDialog() {
		final Activity activity = getActivity();
		// Returning null when detached means no chooser is shown.
		if (activity == null)
			return null;

		AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		View view = LayoutInflater.from(activity).inflate(R.layout.vsm_initialscan_setting, null);

		TextView title = view.findViewById(R.id.title);
		if (title != null) {
			Resources resources = getResources();
			title.setText(resources.getString(R.string.vsm_initialscan_type_selection_content,
					ProductConfig.getString(activity, "product_name")));
		}

		builder.setView(view);
		builder.setIcon(0);
		builder.setCancelable(false);

		// Both rows inflate the same child ids, so each radio, title and summary is looked up
		// inside its own row.
		final RelativeLayout quickLayout = view.findViewById(R.id.vsm_initialscan_quick);
		final RadioButton quickRadio = quickLayout.findViewById(R.id.radioBtn);
		((TextView) quickLayout.findViewById(R.id.title)).setText(R.string.vsm_initialscan_type_performance);
		((TextView) quickLayout.findViewById(R.id.summary)).setText(R.string.vsm_initialscan_type_performance_tip);

		final RelativeLayout fullLayout = view.findViewById(R.id.vsm_initialscan_full);
		final RadioButton fullRadio = fullLayout.findViewById(R.id.radioBtn);
		((TextView) fullLayout.findViewById(R.id.title)).setText(R.string.vsm_initialscan_type_security);
		((TextView) fullLayout.findViewById(R.id.summary)).setText(R.string.vsm_initialscan_type_security_tip);

		// One listener serves both rows. Any view other than quickLayout counts as the security
		// row. Only the field changes here; nothing is stored until submit.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == quickLayout) {
					quickRadio.setChecked(true);
					fullRadio.setChecked(false);
					vsmInitialScanType = 0;
				} else {
					quickRadio.setChecked(false);
					fullRadio.setChecked(true);
					vsmInitialScanType = 1;
				}
			}
		};

		vsmInitialScanType = ScanConfig.getInitialScanType(activity);
		if (Logger.isLoggable("InitialScanMgrFragment", Log.DEBUG)) {
			Logger.debug("InitialScanMgrFragment","mVSMInitialScanType: " + vsmInitialScanType);
		}
		// Any stored value other than 0 preselects the security row, e.g. a stored 2 shows the
		// full radio checked.
		boolean selected = (vsmInitialScanType == 0);

		quickRadio.setChecked(selected);
		fullRadio.setChecked(!selected);

		quickLayout.setOnClickListener(listener);
		fullLayout.setOnClickListener(listener);
		String titlestring = getResources().getString(R.string.vsm_initialscan_type_selection_title, ProductConfig.getString(activity, "product_name"));
		builder.setTitle(titlestring);
		// The dialog is not cancelable and has no other button, so submit is its only exit. The
		// progress dialog is shown before the save task is posted, so the task's dismissDialog(1)
		// always has a dialog to close.
		builder.setPositiveButton(R.string.btn_submit, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ScanConfig.setInitialScanPromptPending(activity, false);
				if (Logger.isLoggable("InitialScanMgrFragment", Log.VERBOSE)) {
					Logger.verbose("InitialScanMgrFragment","ShowDialog(), setVsmInitScanType = " + vsmInitialScanType);
				}
				ScanConfig.setInitialScanType(activity, vsmInitialScanType);
				showDialog(1);
				BackgroundExecutor.postSerial(saveTypeRunnable);

				// The scan task starts only when the stored status allows it and no earlier task
				// still has the static flag set; otherwise only the delayed finish is posted.
				if (shouldLaunchVsmInitialScan() && !isScanRunning()) {
					startDeviceScanTask();
				} else {
					finishAfterDelay();
				}

				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * The type is stored as text, e.g. 1 becomes "1" under SETTINGS/OdsType.
	 */
	private void saveOdsType(int type) {
		ConfigStore config = ConfigStore.getInstance(appContext);
		config.setValue("SETTINGS", "OdsType", Integer.toString(type));
	}

	private void checkAndStartInitialScan(){
		Context context = getActivity();
		if (context == null)
			return;

		// Captured again here because the checks below and the delayed task all read appContext.
		appContext = context.getApplicationContext();

		// Both conditions must hold; a disabled feature or a scan mode of 2 or 3 skips the privacy
		// scan entirely.
		if(isAaFeatureEnabled() && canStartScan()){
			Logger.verbose("InitialScanMgrFragment","startInitialScan--AAInitialScan");
			scheduleInitialScan();
		}
	}

	private void scheduleInitialScan(){
		BackgroundExecutor.execute(new Runnable(){
			public void run() {
				// The one-second sleep runs on the background thread and delays the full scan
				// without blocking the UI.
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					Logger.error("InitialScanMgrFragment","delay to start exception!");
				}

				resetApManager(appContext);
			}
		}, 1);
	}

	private synchronized void startDeviceScanTask(){
		BackgroundExecutor.execute(new Runnable(){
			public void run() {
				// The flag is raised when the runnable begins, not when it is queued. It stays up
				// through doVSMInitialScan, which can block while waiting for the first update.
				setScanRunning(true);

				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					Logger.error("InitialScanMgrFragment","delay to start exception!");
				}
				// With storage permission missing, the scan is not run here; it continues in
				// onActivityResult once the guide returns.
				if (!PermissionUtils.hasPermissions(appContext, getRequiredPermissions())) {
					showPermissionGuide(getRequiredPermissions());
				} else {
					doVSMInitialScan(appContext);
				}

				setScanRunning(false);
			}
		}, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only 10001, the code used by showPermissionGuide, is handled. On RESULT_OK, permissions
		// are requested through BaseActivity, and the scan runs in the callback whatever the user
		// granted. On any other result the scan runs at once. Both paths run it on a background
		// thread because it may sleep.
		if (requestCode == 10001) {
			final Activity activity = getActivity();
			if (resultCode == Activity.RESULT_OK) {
				PermissionUtils.reportPermissions(appContext, "Security Scan", PermissionUtils.getDeniedPermissions(appContext, getRequiredPermissions()), null);
				((BaseActivity)activity).requestPermissions(getRequiredPermissions(), new BaseActivity.PermissionResultListener() {
					@Override
					public void onRequestPermissionsResult(String[] requestedPermissions, boolean[] grantedPermissions, String[] deniedPermissions, boolean[] deniedShown) {
						PermissionUtils.reportPermissions(appContext, "Security Scan", deniedPermissions, deniedShown);
						final Context context = activity.getApplicationContext();

						BackgroundExecutor.execute(new Runnable() {
							@Override
							public void run() {
								doVSMInitialScan(context);
							}
						});

						finishAfterDelay();
					}
				});
			} else {
				BackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						doVSMInitialScan(activity.getApplicationContext());
					}
				});
				finishAfterDelay();
			}
		}
	}

	private void showPermissionGuide(String[] permission) {
		// Only permissions still denied are passed on, and nothing is launched when none are
		// denied.
		String[] permissions = PermissionUtils.getDeniedPermissions(appContext, permission);
		if (permissions == null || permissions.length == 0) {
			return;
		}

		Bundle bundle = new Bundle();
		// The count picks the text: two or more denied permissions use the sms_file strings, and
		// exactly one uses the sms strings.
		if (permissions.length > 1) {
			bundle.putString("title", getString(R.string.permission_tutorial_title_initial_scan_sms_file));
			bundle.putString("description", getString(R.string.permission_tutorial_description_initial_scan_sms_file));
		} else {
			bundle.putString("title", getString(R.string.permission_tutorial_title_initial_scan_sms));
			bundle.putString("description", getString(R.string.permission_tutorial_description_initial_scan_sms));
		}
		bundle.putStringArray("permissions", permissions);
		bundle.putString("Trigger", "Security Scan");

		Intent intent = IntentFactory.createIntent(getActivity(), "mcafee.vzw.intent.action.permission_guide");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		startActivityForResult(intent, 10001);
	}

	private void doVSMInitialScan(Context context){
		Logger.debug("InitialScanMgrFragment", "doVSMInitialScan.");

		// Status 0 is written before the scan starts, which shouldLaunchVsmInitialScan treats as
		// allowing a launch.
		ScanStatusStore.getInstance(appContext).setStatus(0);

		SdkManager sdkMgr = SdkManager.getInstance(appContext);
		McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr)sdkMgr.getManager("sdk:McsUpdateMgr");
		// When the preference is on, this polls every three seconds. It stops when
		// FirstUpdateComplete becomes true or the update manager reports no current task, so it
		// can wait indefinitely while an update task stays active.
		if(PrefsReader.getBoolean(context, "enable_mcs_for_initial_scan", false)) {
			while(!isFirstUpdateComplete()) {
				Logger.debug("InitialScanMgrFragment", "Initial update is ongoing...");
				try {
					Thread.sleep(3000);
				}catch (Exception e) {
					Logger.warn("InitialScanMgrFragment", "sleep exception", e);
				}

				if(mcsUpdateMgr.getCurrentTask() == null)
					break;
			}

			Logger.debug("InitialScanMgrFragment", "doVSMInitialScan initial update completed.");
		}

		startVSMScanService(appContext);
	}

	private void startVSMScanService(Context context){
		Logger.debug("InitialScanMgrFragment", "startVSMScanService.");

		if (Logger.isLoggable("InitialScanMgrFragment", Log.DEBUG)) {
			Logger.debug("InitialScanMgrFragment","Get mVSMInitialScanType: " + vsmInitialScanType);
		}

		DeviceScanManager.ScanRequest request = null;
		// The stored type replaces the field, so the profile follows what ScanConfig holds at this
		// moment rather than the dialog's last click.
		vsmInitialScanType = ScanConfig.getInitialScanType(context);

		// Type 1 applies profile 1 and type 0 applies profile 0; any other value, such as -1,
		// applies profile 2.
		if (vsmInitialScanType == 1) {
			ConfigStore.getInstance(appContext).applyScanProfile(1, null);
		} else if (vsmInitialScanType == 0) {
			ConfigStore.getInstance(appContext).applyScanProfile(0, null);
		} else {
			ConfigStore.getInstance(appContext).applyScanProfile(2, null);
		}

		Logger.debug("InitialScanMgrFragment", "Generate scan request.");
		ConfigStorage config = new ConfigStorage(context);
		ConfigFile globalMisc = (ConfigFile)config.getStorage("global.misc");
		// A missing key counts as true.
		boolean downloadAppOnly = globalMisc.getBoolean("init_scan_download_app_only", true);
		request = ScanLauncher.createScanRequest(appContext, "DeviceScanQuick",
						  ConfigStore.getInstance(appContext).getScanSettings(), downloadAppOnly);

		Logger.debug("InitialScanMgrFragment", "Get deviceScanMgr.");
		SdkManager sdkmgr = SdkManager.getInstance(context);
		DeviceScanManager deviceScanMgr = (DeviceScanManager)sdkmgr.getManager("sdk:DeviceScanMgr");
		// Running scans are cancelled before the new request starts. When the manager is
		// unavailable, no scan starts and only a debug line is logged.
		if (deviceScanMgr != null) {
			Logger.debug("InitialScanMgrFragment", "Cancel all device scan first.");
			deviceScanMgr.cancelAllScans(null, true);
			deviceScanMgr.startScan(request, null);
		} else {
			Logger.debug("InitialScanMgrFragment", "Get null deviceScanMgr.");
		}
	}



	/**
	 * Returns false for scan modes 2 and 3 or while the app is uninstalling, and true for any
	 * other mode.
	 */
	private boolean canStartScan() {
		AppPrivacyManager mngr = AppPrivacyManager.getInstance(appContext);
		int mode = mngr.getScanMode();
		boolean fmUnInstall = CommonPhoneUtils.isAppUninstalling();

		if ((mode == 2)
				|| (mode == 3)
				|| fmUnInstall) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false when the status store is disabled, when a running ScanTask is named
	 * DeviceScanQuick or flagged initialScan, or when the status is 2 or 3. The running-scan check
	 * is skipped if the device scan manager is absent.
	 */
	private boolean shouldLaunchVsmInitialScan() {
		if (!ScanStatusStore.getInstance(appContext).isEnabled()) {
			return false;
		}

		int vsmInitialStatus = ScanStatusStore.getInstance(appContext).getStatus();
		DeviceScanManager dsm = (DeviceScanManager) SdkManager.getInstance(appContext).getManager("sdk:DeviceScanMgr");
		if (dsm != null) {
			DeviceScanManager.RunningScan runningScan = ScanLauncher.getRunningScan(appContext);
			if (runningScan != null
					&& (runningScan.getScan() instanceof ScanTask)
					&& (((ScanTask) runningScan.getScan()).name.equals("DeviceScanQuick") || ((ScanTask) runningScan.getScan()).initialScan)){
				Logger.debug("InitialScanMgrFragment", "It's running...shouldLaunchVSMInitialScan return: " + false);
				return false;
			} else {
				Logger.debug("InitialScanMgrFragment", "No running device scan.");
			}
		}

		boolean re = vsmInitialStatus != 3
				&& vsmInitialStatus != 2;

		if(Logger.isLoggable("InitialScanMgrFragment", Log.DEBUG)) {
			Logger.debug("InitialScanMgrFragment", "Status: " + vsmInitialStatus +". shouldLaunchVSMInitialScan return: " + re);
		}

		return re;
	}


	/**
	 * Defaults to false, so the polling loop in doVSMInitialScan keeps waiting until the key is
	 * written or the update task ends.
	 */
	private boolean isFirstUpdateComplete() {
		ConfigStore config = ConfigStore.getInstance(appContext);
		return config.getBoolean("APP", "FirstUpdateComplete", false);
	}

	/**
	 * A new LicenseManager is built for each check, and the feature id comes from a string
	 * resource.
	 */
	private boolean isAaFeatureEnabled() {
		String featureId = appContext.getResources().getString(R.string.feature_aa);
		LicenseManager licenseMgr = new LicenseManager(appContext);

		return licenseMgr.isFeatureEnabled(featureId);
	}

	private void resetApManager(Context context){
		AppPrivacyManager apMngr = AppPrivacyManager.getInstance(appContext);
		apMngr.startFullScan();
	}
    private synchronized void setScanRunning(boolean running) {
    	scanRunning = running;
    }

    private synchronized boolean isScanRunning() {
    	return scanRunning;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkAndStartInitialScan();
	}

	/**
	 * READ_EXTERNAL_STORAGE is required only for file scopes 1 and 3. Other scopes yield an empty
	 * array, and showPermissionGuide then launches nothing.
	 */
	private String[] getRequiredPermissions() {
		List<String> permissions = new LinkedList<>();
		ConfigStore.ScanSettings scanSettings = ConfigStore.getInstance(appContext).getScanSettings();
		if (scanSettings.fileScope == 1 || scanSettings.fileScope == 3) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		return permissions.toArray(new String[0]);
	}

	private void finishAfterDelay() {
		TaskRunner.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 500);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		appContext = context.getApplicationContext();
		new LicenseManager(appContext).addListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		new LicenseManager(appContext).removeListener(this);
	}

	@Override
	public void onLicenseChanged() {

	}

}
