/*
 * Drives the security-scan feature tile. It starts or reveals a device scan when tapped, tracks
 * the running scan and shows its progress, and routes missing SMS or storage permissions through a
 * guide screen and a runtime request. While resumed, scanPollTask asks ScanLauncher whether a scan
 * is active, copies the current ProgressReport into the text and progress fields through
 * updateProgress, and redraws through updateScanView; the scan manager observer restarts that poll
 * when a scan starts. appContext, set in onActivityCreated, is used by most methods, so they
 * depend on that call having run first. The permission path runs showPermissionGuide,
 * onActivityResult and handlePermissionResult, and ends by posting takeAction again.
 */
package com.zenrivio.vsmandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.utils.CloudProgress;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.utils.ScanModeProvider;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.config.ConfigStore.ScanSettings;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanMgrObserver;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanTask;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.storage.PrefsReader;
import com.zenrivio.app.BaseActivity.PermissionResultListener;
import com.ixsarix.utils.CommonPhoneUtils;

import app.manager.VirusScanManager;

import java.util.LinkedList;
import java.util.List;

public class VsmScan extends FeatureFragment {
	private TextView titleView = null;
	private TextView perStatusView = null;
	private TextView typeView = null;
	private TextView summaryView = null;
	private TextView statusView = null;
	private ProgressBar progressBar = null;
	private ImageButton cancelButton = null;
	private ImageButton summaryCancelButton = null;
	private LinearLayout summaryLayout = null;
	private LinearLayout progressLayout = null;

	/**
	 * Bar value built by updateProgress and reset to 0 by updateScanView once no scan is running.
	 */
	private int progress = 0;
	/**
	 * Filled by updateProgress and drawn by updateScanView; a null scanningText hides the type
	 * line during a scan.
	 */
	private String scanningText = "";
	private String detailText = "";
	private String summaryText = "";
	/**
	 * scanRunning picks the running or idle layout; scanProgressReady false during a scan shows an
	 * initializing message in place of the bar.
	 */
	private boolean scanRunning = false;
	private boolean scanProgressReady = false;
	private Context appContext = null;
	/**
	 * Picks which active check the poll uses; set and persisted through updateScanVisible.
	 */
	private boolean backgroundScanVisible = false;

	// Polls the scan state and refreshes the view every 300 ms while a scan is active
	private Runnable scanPollTask = new Runnable() {
		@Override
		public void run() {
			boolean scanActive = false;
			// A background scan revealed by takeAction is tracked through the background check;
			// otherwise only a foreground scan counts as active.
			if (backgroundScanVisible) {
				scanActive = ScanLauncher.isBackgroundScanActive(appContext);
			} else {
				scanActive = ScanLauncher.isForegroundScanActive(appContext);
			}
			if (scanActive) {
				scanRunning = true;
				String scanType = "";
				DeviceScanTask task = ScanLauncher.getCurrentTask(appContext);
				if (task != null) {
					// The cast assumes every current task carries a VsmScanRequest request.
					VsmScanRequest scanRequestInfo = (VsmScanRequest)task.getRequest();
					scanType = scanRequestInfo.scanType;
				}
				NetworkChecker networkChecker = new NetworkChecker(appContext);
				boolean isNetworkAvailable = networkChecker.isAvailable(NetworkManager.Constraint.Any);
				// Quick scans, and widget scans while any network is up, keep the initializing
				// view; every other type, including an empty type when no task is found, shows
				// progress.
				if ("DeviceScanQuick".equals(scanType)) {
					scanProgressReady = false;
				} else if ("DeviceScanWidget".equals(scanType) && isNetworkAvailable) {
					scanProgressReady = false;
				} else {
					scanProgressReady = true;
				}
				ProgressReport progress = ScanLauncher.getCurrentScan(appContext);
				if (progress != null) {
					updateProgress(progress);
				}
				updateScanView();
				// Reposts itself only while a scan is active, so the loop ends with the scan and
				// needs onResume or the observer to start again.
				TaskRunner.postDelayed(scanPollTask, 300L);
			} else {
				// Once a revealed background scan ends, the flag is cleared so later polls use the
				// foreground check.
				if (backgroundScanVisible) {
					updateScanVisible(false);
				}
				scanRunning = false;
				scanProgressReady = false;
				updateScanView();
			}
		}
	};

	@Override
	public String getTrigger() {
		return "Security Scan";
	}

	@Override
	public String[] getPermissions() {
		// An empty result means no runtime permission is needed. READ_SMS needs both the SMS
		// setting and the SMS flag, and storage is asked only for fileScope 1 or 3.
		List<String> permissions = new LinkedList<String>();
		ScanSettings settings = ConfigStore.getInstance(appContext)
				.getScanSettings();
		if (settings.smsEnabled && ConfigFlags.isSmsScanEnabled(appContext)) {
			permissions.add(Manifest.permission.READ_SMS);
		}
		if (settings.fileScope == 1
				|| settings.fileScope == 3) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		return (String[]) permissions.toArray(new String[0]);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		titleView = view.findViewById(R.id.title);
		perStatusView = view.findViewById(R.id.vsm_per_status);
		typeView = view.findViewById(R.id.type);
		summaryView = view.findViewById(R.id.summary);
		statusView = view.findViewById(R.id.status);
		progressBar = view.findViewById(R.id.progress_bar);
		cancelButton = view.findViewById(R.id.cancel_button);
		summaryCancelButton = (ImageButton) view
				.findViewById(R.id.summary_cancel_button);
		// Starts hidden; updateScanView shows it only while a scan is still initializing.
		summaryCancelButton.setVisibility(View.GONE);
		summaryLayout = view.findViewById(R.id.summary_layout);
		progressLayout = view.findViewById(R.id.progress_layout);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		final String TAG = "VsmScanFragment";
		Logger.log(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Application context kept for the config, launcher and manager calls made from posted
		// tasks and listeners.
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public void onPause() {
		final String TAG = "VsmScanFragment";

		Logger.log(TAG, "onPause");
		// Pairs with onResume: the poll is stopped and the observer detached while the fragment is
		// paused.
		TaskRunner.remove(scanPollTask);
		DeviceScanMgr dsm = (DeviceScanMgr) SdkManager.getInstance(
				appContext).getService("sdk:DeviceScanMgr");
		if (dsm != null) {
			dsm.unregisterDeviceScanMgrObserver(scanListener);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		final String TAG = "VsmScanFragment";
		Logger.log(TAG, "onResume");
		super.onResume();
		// Posting the poll at once draws the current state and resumes tracking a scan already in
		// progress.
		TaskRunner.post(scanPollTask);
		DeviceScanMgr dsm = (DeviceScanMgr) SdkManager.getInstance(
				appContext).getService("sdk:DeviceScanMgr");
		if (dsm != null) {
			dsm.registerDeviceScanMgrObserver(scanListener);
		}
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.progress_fragment;
		mAttrDisabledIcon = R.drawable.vsm_mss_scan_disabled;
	}

	private void updateScanVisible(boolean visible) {

		if (Logger.isLoggable("VsmScanFragment", Log.DEBUG)) {
			Logger.log("VsmScanFragment", "updateScanVisible visible: "
					+ visible);
		}
		// Kept in memory for the poll and saved as the string true or false under APP.
		backgroundScanVisible = visible;
		ConfigStore.getInstance(appContext).setValue("APP",
				"backgroundScanVisible",
				String.valueOf(backgroundScanVisible));
	}

	@Override
	public void onClick(View v) {
		DeviceScanMgr dsm = (DeviceScanMgr) SdkManager.getInstance(
				appContext).getService("sdk:DeviceScanMgr");
		// Clicks reach the base handler only while scanning is on (licensed). Otherwise they are
		// ignored.
		if (dsm != null && VirusScanManager.getInstance(appContext).isEnabled()) {
			super.onClick(v);
		}
	}

	@Override
	public boolean takeAction() {
		DeviceScanMgr dsm = (DeviceScanMgr) SdkManager.getInstance(
				appContext).getService("sdk:DeviceScanMgr");
		if (dsm != null) {
			// While scanning is on, this clears the background flag and requests a manual scan
			// unless the mode is 1 (invisible scans). When scanning is off but one can start, the
			// background scan is marked visible instead. The report check and the true result
			// happen in every case, even with no manager.
			if (VirusScanManager.getInstance(appContext).isEnabled()) {
				updateScanVisible(false);
				ScanSettings settings = ConfigStore
						.getInstance(appContext)
						.getScanSettings();
				int pcMode = ScanModeProvider.getInstance(appContext).getMode();
				if (dsm != null && pcMode != 1)
					dsm.startDeviceScan(
							ScanLauncher.buildRequest(appContext,
									"DeviceScanManual",
									settings), null);
			} else if (ScanLauncher.canStartScan(appContext)) {
				updateScanVisible(true);
			}
		}
		checkReportEvent();
		return true;
	}

	@Override
	protected boolean onPrepareReport(Report report) {
		// Each switch defaults to false, so a missing setting is reported as Disabled.
		boolean isRealTimeScanState = ConfigStore.getInstance(appContext)
				.getBoolean("SETTINGS", "OasSwitch",
						false);
		boolean isScheduledScanState = ConfigStore.getInstance(appContext)
				.getBoolean("SETTINGS", "OssSwitch",
						false);
		boolean isFileScanState = ConfigStore.getInstance(appContext).getBoolean(
				"SETTINGS", "FilesScan", false);
		report.putField("Product_Settings_RealTimeScanState",
				isRealTimeScanState ? "Enabled"
						: "Disabled");
		report.putField("Product_Settings_ScheduledScanState",
				isScheduledScanState ? "Enabled"
						: "Disabled");
		report.putField("Product_Settings_FileScanState",
				isFileScanState ? "Enabled" : "Disabled");
		return super.onPrepareReport(report);
	}

	DeviceScanMgrObserver scanListener = new DeviceScanMgrObserver() {
		@Override
		public void onStart(DeviceScanTask task) {
			// Removing and then reposting restarts the poll at once, so a scan that begins after
			// the loop stopped is picked up without delay.
			TaskRunner.remove(scanPollTask);
			TaskRunner.post(scanPollTask);
		}

		// Only onStart reacts; progress and completion are picked up by polling instead.
		@Override
		public void onFail(DeviceScanTask task) {
		}

		@Override
		public void onThreatDetected(DeviceScanTask task, InfectedObj obj) {
		}

		@Override
		public void onClean(DeviceScanTask task, ScanObj obj, int engineMask) {
		}

		@Override
		public void onFinish(DeviceScanTask task, int totalScannedObjs, List<InfectedObj> infectedObjs) {
		}
	};

	private void updateProgress(ProgressReport progress) {

		// SMS and MMS share the messages label, and an unmatched content type keeps the previous
		// label.
		ContentType ct = ContentType.APP;
		if (ct.getTypeString().equals(progress.contentTypeScanning)) {
			scanningText = this.getString(R.string.vsm_str_scanning_packages);
		} else if (ContentType.SMS.getTypeString().equals(progress.contentTypeScanning)) {
			scanningText = this.getString(R.string.vsm_str_scanning_messages);
		} else if (ContentType.MMS.getTypeString().equals(progress.contentTypeScanning)) {
			scanningText = this.getString(R.string.vsm_str_scanning_messages);
		} else if (ContentType.FILE.getTypeString().equals(progress.contentTypeScanning)) {
			scanningText = this.getString(R.string.vsm_str_scanning_files);
		}

		if (!progress.waitingForReferenceScans) {
			// The detail is skipped when the previous summary is the scanned label followed by 0,
			// meaning the last report had no items scanned; an empty summary always allows the
			// update.
			if (summaryText.equals("")
					|| !summaryText.equals(this
							.getString(R.string.vsm_str_scan_summary_scanned)
							+ 0)) {
				if (progress.subItemScanning != null && progress.subItemScanning.length() > 0) {
					if (ContentType.APP.getTypeString().equals(
							progress.contentTypeScanning)) {
						// Example: item X with sub-item a/b/base.apk gives X: base.apk; with no
						// slash the previous detail stays.
						int index = progress.subItemScanning.lastIndexOf("/");
						if (index != -1) {
							detailText = progress.itemScanning
									+ ": "
									+ progress.subItemScanning.substring(index + 1);
						}
					} else {
						detailText = progress.itemScanning + ": "
								+ progress.subItemScanning;
					}
				} else {
					detailText = progress.itemScanning;
				}
			}
		} else {
			// The label is hidden and the detail switches to the cloud-wait text only once percent
			// is above zero; cloud progress is reset on the first switch, when the detail did not
			// already hold that text.
			if (0.0f < progress.percent) {
				scanningText = null;
				String waitingText = this
						.getString(R.string.vsm_str_waiting_for_cloudscan_result);
				if (!waitingText.equals(detailText)) {
					CloudProgress cloudProgress = CloudProgress.getInstance();
					cloudProgress.reset(appContext);
				}
				detailText = waitingText;
			}
		}
		summaryText = this.getString(R.string.vsm_str_scan_summary_scanned)
				+ progress.itemsScanned;
		// Local scan fills 90% of the bar, cloud scan the remaining 10%
		this.progress = (int) (progress.percent * 90.0f)
				+ (int) (CloudProgress.getInstance().getCloudProgress() * 10.0f);
		Logger.log("VsmScanFragment", "progress >> " + this.progress);
	}

	private void updateScanView() {
		String quickScan;
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// OdsType defaults to 1, so with nothing stored the idle summary names the full scan;
		// values other than 0, 1 and 2 give an empty name.
		int scanMode = ConfigStore.getInstance(activity).getInt(
				"SETTINGS", "OdsType", 1);
		// The permission indicator is refreshed on every redraw, before the layout branches.
		updatePermissionStatus();
		switch (scanMode) {
		case 0:
			quickScan = activity.getApplicationContext().getString(
					R.string.vsm_ods_quick_scan_abbr);
			break;
		case 1:
			quickScan = activity.getApplicationContext().getString(
					R.string.vsm_ods_full_scan_abbr);
			break;
		case 2:
			quickScan = activity.getApplicationContext().getString(
					R.string.vsm_ods_custom_scan_abbr);
			break;
		default:
			quickScan = "";
			break;
		}

		if (scanRunning) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.vsm_str_scan_progress_title);
			if (scanningText != null) {
				typeView.setText(scanningText);
				typeView.setVisibility(View.VISIBLE);
			} else {
				typeView.setVisibility(View.GONE);
			}
			summaryLayout.setVisibility(View.VISIBLE);
			// A scan still initializing shows the init message and the summary cancel button
			// instead of the status, bar and progress row.
			if (!scanProgressReady) {
				summaryView
						.setText(R.string.vsm_str_init_scan_in_progress);
				typeView.setVisibility(View.GONE);
				summaryView.setVisibility(View.VISIBLE);
				summaryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				statusView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
				summaryCancelButton.setVisibility(View.VISIBLE);
				summaryCancelButton.setVisibility(View.VISIBLE);
				// setOnClickListener replaces the previous listener, so redrawing every poll still
				// leaves one handler.
				summaryCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (summaryCancelButton != null
								&& v == summaryCancelButton) {
							ScanLauncher.cancelScan(appContext);
						}
					}
				});
			} else {
				// A ready scan shows detail, count and bar, and swaps the summary cancel button
				// for the one in the progress row.
				statusView.setText(detailText);
				statusView.setVisibility(View.VISIBLE);
				summaryView.setText(summaryText);
				summaryView.setVisibility(View.VISIBLE);
				summaryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
				summaryCancelButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelButton != null && v == cancelButton) {
							ScanLauncher.cancelScan(appContext);
						}
					}
				});
				progressLayout.setVisibility(View.VISIBLE);
			}
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.vsm_str_menu_item_scan_now);
			// The idle summary naming the scan type appears only when enable_vsm_profile is set.
			if (!PrefsReader.getBoolean(appContext, 
                    "enable_vsm_profile", false)) {
				summaryView.setVisibility(View.GONE);
				summaryLayout.setVisibility(View.GONE);
			} else {
				String scanStr = activity.getApplicationContext().getString(
						R.string.vsm_str_menu_item_scan_summary);
				summaryView.setText(scanStr + " " + quickScan);
				summaryView.setVisibility(View.VISIBLE);
				summaryView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			summaryCancelButton.setVisibility(View.GONE);
			// When a scan can start, the summary is shown whatever that preference says, and a
			// non-empty status summary replaces its text.
			if (ScanLauncher.canStartScan(activity)) {
				String summary = ScanLauncher.getStatusSummary(activity);
				if (!TextUtils.isEmpty(summary)) {
					summaryView.setText(summary);
				}
				summaryView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				summaryView.setVisibility(View.VISIBLE);
			}
			statusView.setVisibility(View.GONE);
			typeView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			// Clearing the value and detail here means a later scan starts from a blank bar and
			// detail.
			progress = 0;
			detailText = "";
			cancelButton.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRequestPermission() {
		// The guide is shown only when some permission is denied; otherwise the base request runs
		// directly.
		if (!showPermissionGuide(getPermissions())) {
			requestPermission();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 10006 is the request code showPermissionGuide starts the guide with.
		if (requestCode == 10006) {

			// Accepting the guide leads to the runtime request; any other result goes straight
			// back to takeAction, posted rather than called inline.
			if (resultCode == Activity.RESULT_OK) {
				handlePermissionResult(resultCode);
			} else {
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						takeAction();
					}
				});
			}
		}
	}

	private void handlePermissionResult(int resultCode) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			// Denied permissions are logged before the request and again with the rationale flags
			// after it, and takeAction is posted once the result arrives; the host must be a
			// BaseActivity for the cast.
			String[] missingPermissions = PermissionUtils
					.getDeniedPermissions(activity, getPermissions());
			PermissionUtils
					.logPermissionRequest(
							activity,
							"Security Scan",
							missingPermissions, null);
			((BaseActivity) activity).requestPermissions(getPermissions(),
					new PermissionResultListener() {

						@Override
						public void onRequestPermissionsResult(
								String[] permissions, boolean[] grantResults,
								String[] deniedPermissions,
								boolean[] showRationale) {
							PermissionUtils
									.logPermissionRequest(
											activity.getApplicationContext(),
											"Security Scan",
											deniedPermissions, showRationale);
							TaskRunner.post(new Runnable() {
								@Override
								public void run() {
									takeAction();
								}
							});
						}
					});
		}
	}

	private void updatePermissionStatus() {
		CommonPhoneUtils.setCompoundDrawablesRes(perStatusView,
				R.drawable.ic_as_status, 0, 0, 0);
		// Shown only when the feature is enabled, some permission is missing and no scan progress
		// is on screen.
		if (isFeatureEnable()
				&& !PermissionUtils.hasPermissions(appContext,
						getPermissions()) && !scanProgressReady) {
			perStatusView.setVisibility(View.VISIBLE);
		} else {
			perStatusView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLicenseChanged() {
		super.onLicenseChanged();
		// The redraw is posted through TaskRunner after the base class has handled the license
		// change.
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				updateScanView();
			}
		});
	}

	private boolean showPermissionGuide(String[] permissions) {
		String[] missingPermissions = PermissionUtils.getDeniedPermissions(
				appContext, permissions);
		// Returning false lets onRequestPermission fall back to the direct request.
		if (missingPermissions == null || missingPermissions.length == 0) {
			return false;
		}

		Bundle bundle = new Bundle();
		// Two missing permissions get the combined SMS and file text; a single one gets its own
		// text, and a single permission other than these two gets no title or description.
		if (missingPermissions.length > 1) {
			bundle.putString("title",
					getString(R.string.permission_tutorial_title_scan_sms_file));
			bundle.putString(
					"description",
					getString(R.string.permission_tutorial_description_scan_sms_file));
		} else {
			if (missingPermissions[0].equals(Manifest.permission.READ_SMS)) {
				bundle.putString("title",
						getString(R.string.permission_tutorial_title_scan_sms));
				bundle.putString(
						"description",
						getString(R.string.permission_tutorial_description_scan_sms));
			} else if (missingPermissions[0]
					.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				bundle.putString("title",
						getString(R.string.permission_tutorial_title_scan_file));
				bundle.putString(
						"description",
						getString(R.string.permission_tutorial_description_scan_file));
			}
		}
		bundle.putStringArray("permissions", missingPermissions);
		bundle.putString("Trigger", "Security Scan");

		Intent newIntent = IntentFactory.createIntent(getActivity(),
				"mcafee.vzw.intent.action.permission_guide");
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.putExtras(bundle);
		// Started for result so onActivityResult can pick the flow up under code 10006.
		startActivityForResult(newIntent, 10006);
		return true;
	}
}
