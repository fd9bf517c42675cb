/*
 * Drives the home scan screen: it shows a tap-to-scan, scanning, no-threats or threats-found
 * state, and starts a full device scan once the needed permissions are in place. initViews
 * registers the fragment as a listener on the threat manager service, and refreshScanState chooses
 * the first state from ScanState and the threat count. Scan progress and completion arrive through
 * the ScanObserver callbacks, and threat add, remove and change events arrive through
 * ThreatListener. All of these post their UI work through TaskRunner. A tap goes through
 * startScanFlow, which either queues permission and settings actions or calls tryStartScan. The
 * permission-guide screen reports back through onActivityResult, which retries the scan.
 */
package com.zenrivio.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;

import com.zenrivio.activities.VZWThreatListView;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.ActionTrigger;
import com.zenrivio.fragment.toolkit.Clickable;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.status.StatusHelper;
import com.zenrivio.utils.AllFilesAccessHelper;
import com.zenrivio.utils.AppDataItem;
import com.zenrivio.utils.PermissionHelper;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.ScanGlobals;
import com.zenrivio.utils.UiUtils;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.view.VZWButton;
import com.zenrivio.verizon.view.VZWCircularProgressBar;
import com.zenrivio.verizon.view.VZWTextView;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.vsmandroid.ScanController;
import com.zenrivio.vsmandroid.ScanObserver;
import com.zenrivio.widget.FrameLayout;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.RelativeLayout;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.notification.NotificationSetup;
import com.ixsarix.utils.SurveyHelper;
import com.quavevex.suite.R;
import com.quavevex.suite.fragments.ScanFragment;
import com.quavevex.suite.scan.FullDeviceScanTask;
import com.quavevex.suite.scan.ScanState;
import com.quavevex.suite.scan.ThreatInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VSMHomeScannerFragment extends ScanFragment implements ActionTrigger, ThreatManager.ThreatListener, ScanObserver {

	private static final String TAG = "VSMHomeScannerFragment";

	/* Views */
	private ImageView scanIcon;
	private ImageView noThreatIcon;
	private ImageView scanInfoIcon;
	private FrameLayout statusContainer;
	private VZWTextView statusTitle, scanInfo, threatInfo, progressStatus, lastScanDate;
	private RelativeLayout scanMain;
	private VZWCircularProgressBar scanProgress;
	private VZWButton scanAgainButton;

	private Context appContext;
	/**
	 * Local list of ThreatInfo entries, with no two entries sharing an object id (compared without
	 * regard to case). The count shown on screen comes from getThreatCount, not from the size of
	 * this list.
	 */
	private ArrayList<AppDataItem> threatItems = new ArrayList<AppDataItem>();
	private boolean scanFinished = false;
	/**
	 * Cleared by showNoThreatsState and showThreatFoundState once a result screen has been shown.
	 */
	private boolean showSummary = true;
	private boolean scanPending = false;
	private ThreatManager resumeThreatManager;
	private ThreatManager threatManager = null;
	private StatusHelper statusHelper;
	private final PermissionHelper permissionHelper = new PermissionHelper();
	/**
	 * Wraps the same permissionHelper instance, so both all-files checks read the same helper.
	 */
	private final AllFilesAccessHelper permissionChecker = new AllFilesAccessHelper(permissionHelper);

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_vsm_mainpage);
		mAttrLayout = R.layout.vsm_home_scanner;
	}

	/**
	 * Sets up the views once the fragment's layout has been created.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initViews(view);
	}

	/**
	 * Initialize all the views in the fragment
	 */
	private void initViews(View anchor) {

		// The application context is kept rather than the activity, and getAppContext falls back
		// to ConfigStorage until this assignment has run.
		appContext = getActivity().getApplicationContext();
		statusHelper = new StatusHelper(getActivity(), false);
		threatItems = new ArrayList<AppDataItem>();

		scanIcon = anchor.findViewById(R.id.scan_status);
		noThreatIcon = anchor.findViewById(R.id.scan_complete_no_threat);

		statusContainer = anchor.findViewById(R.id.scan_status_container);

		statusTitle = anchor.findViewById(R.id.scan_status_title);
		scanInfo = (VZWTextView) anchor.findViewById(R.id.scan_info);
		scanInfoIcon = anchor.findViewById(R.id.scan_info_icon);
		threatInfo = (VZWTextView) anchor.findViewById(R.id.threat_info);
		lastScanDate = (VZWTextView) anchor.findViewById(R.id.finish_last_scan_date);
		progressStatus = (VZWTextView) anchor.findViewById(R.id.scan_progress_status);
		scanMain = anchor.findViewById(R.id.scan_main);
		scanProgress = anchor.findViewById(R.id.scan_progress);

		scanAgainButton = anchor.findViewById(R.id.scan_again);
		scanInfoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPermissionTipPopup(VSMHomeScannerFragment.this.getPermissions(), false);
			}
		});
		// Registering here pairs with the unregister in onDestroy. If the service lookup returns
		// null, getThreatCount falls back to the count stored by SurveyHelper.
		threatManager = (ThreatManager) SdkManager.getInstance(getAppContext()).getService(
				"sdk:ThreatMgr");
		if (threatManager != null)
			threatManager.registerListener(this);

		scanIcon.setOnClickListener(this);
		scanAgainButton.setOnClickListener(this);

		// refreshScanState posts its work, so the initial state is drawn after view setup and
		// after this fragment is handed to MainActivity. The cast means the host must be a
		// MainActivity.
		refreshScanState();
		((MainActivity) getActivity()).setScanFragment(this);

		AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(
				Activity.ACCESSIBILITY_SERVICE);
		// With touch exploration on, the info texts become focusable so a screen reader can move
		// to them one by one.
		if (am.isTouchExplorationEnabled()) {
			scanInfo.setFocusable(true);
			threatInfo.setFocusable(true);
			lastScanDate.setFocusable(true);
		} else {
			scanInfo.setFocusable(false);
			threatInfo.setFocusable(false);
			lastScanDate.setFocusable(false);
		}
	}

	/**
	 * Chooses the screen state off the current call. A scan in progress shows the scanning summary
	 * and re-attaches to the scan; otherwise a threat count above zero shows the threats-found
	 * state, and zero shows tap-to-scan. Each branch also stores the threats-found flag in
	 * SettingsStore.
	 */
	private void refreshScanState() {
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				if (ScanState.isScanInProgress(getAppContext())) {
					SettingsStore.getInstance(appContext).setThreatsFound(false);
					showTapToScanSummary();
					startScanService();
				} else {
					if (getThreatCount() > 0) {
						SettingsStore.getInstance(appContext).setThreatsFound(true);
						showThreatFoundState();

					} else {
						SettingsStore.getInstance(appContext).setThreatsFound(false);
						showTapToScanState();
					}
				}
			}
		});
	}

	/**
	 * Attaches this fragment to the running scan.
	 */
	private void startScanService() {
		// The observer is set before connect, the same order that beginScan uses before it starts
		// a full scan.
		ScanController.getInstance(getAppContext()).setObserver(this);
		ScanController.getInstance(getAppContext()).connect();
	}

	/**
	 * Do the take action default stuff for the fragment.
	 *
	 * @return the result of the default handling.
	 */
	@Override
	public boolean takeAction() {
		return super.takeAction();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks the threat manager to refresh on every resume before the state is redrawn. The
		// reference is dropped at once and only the long-lived threatManager field is kept.
		resumeThreatManager = (ThreatManager) SdkManager.getInstance(appContext).getService("sdk:ThreatMgr");
		if (null != resumeThreatManager) {
			resumeThreatManager.refresh();
			resumeThreatManager = null;
		}
		refreshScanState();
	}

	/*
	 * Call Backs
	 */

	@Override
	public void onScanProgress(final int progress) {
		Logger.log(TAG, ">>  scan progress : " + progress);

		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				// A reported 0 is shown as 1, so a running scan never shows an empty ring; for
				// example 0 gives "1%" and 37 stays "37%".
				int progress_value = progress;
				ScanGlobals.scanState = 2;
				if (progress == 0) {
					progress_value = 1;
				}

				// Progress is drawn only while ScanState reports the scan as both in progress and
				// active, so late callbacks after completion leave the result screen as it is.
				if (ScanState.isScanInProgress(getAppContext()) && ScanState.isScanActive()) {
					progressStatus.setText(progress_value + "%");
					scanProgress.setProgress(progress_value);
					scanInfo.setText(R.string.scanning);
					updateThreatCountText();
					updateProgressColor();

				}
			}
		});
	}

	private void updateProgressColor() {
		// The finished part of the ring turns to the threat colour as soon as the count goes above
		// zero during a scan.
		if (getThreatCount() > 0)
			scanProgress.setFinishedStrokeColor(ContextCompat.getColor(getAppContext(),
					R.color.progress_threat_found));
		else
			scanProgress.setFinishedStrokeColor(ContextCompat.getColor(getAppContext(),
					R.color.progress_normal_blue));
	}

	private void updateThreatCountText() {
		int threat_count = getThreatCount();
		// Exactly one threat uses the singular string; any other count, zero included, uses the
		// plural format with the number.
		threatInfo.setText(threat_count == 1 ? appContext
				.getText(R.string.vsm_str_detected_one_threat) : appContext.getString(
				R.string.vsm_str_detected_threats, threat_count));
	}

	private int getThreatCount() {
		// Uses the live manager count when the service was found, and otherwise the count stored
		// by SurveyHelper.
		if (threatManager != null)
			return threatManager.getThreatCount();
		else
			return new SurveyHelper(getAppContext()).getStoredThreatCount();

	}

	@Override
	public void onScanStatus(String scanname, String result) {
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				if (ScanState.isScanPending(getAppContext()))
					ScanState.isScanActive();
			}
		});
	}

	@Override
	public void onFullScanFinished() {
		if (Logger.isLoggable(TAG, 3))
			Logger.d(TAG, "vsmFullScanFinish");
		// onScanFinished sets the same state again inside its posted task.
		ScanGlobals.scanState = 6;
		onScanFinished();
	}

	/*
	 * Custom Methods
	 */

	private void showTapToScanSummary() {

		/* UI initialization */

		scanMain.setVisibility(View.VISIBLE);
		// Scanning layout: the progress ring area is shown and the tap-to-scan container,
		// scan-again button and permission tip are hidden.
		statusContainer.setVisibility(View.GONE);
		threatInfo.setVisibility(View.VISIBLE);
		threatInfo.setText(getResources().getString(R.string.tap_to_scan_summary));
		scanAgainButton.setVisibility(View.GONE);
		noThreatIcon.setVisibility(View.GONE);
		lastScanDate.setVisibility(View.GONE);

		scanInfoIcon.setVisibility(View.GONE);

	}

	/**
	 * Idle layout. It hands the icon click to onClick and removes the scan-again button and its
	 * listener. updateScanResult also calls it to reset every view before the result state is
	 * applied on top.
	 */
	private void showTapToScanState() {
		scanMain.setVisibility(View.GONE);
		statusContainer.setVisibility(View.VISIBLE);
		statusTitle.setVisibility(View.VISIBLE);
		statusTitle.setText(getResources().getString(R.string.scan));
		scanIcon.setImageResource(R.drawable.vsm_home_tap_to_scan_ring);
		statusTitle.setTextColor(getResources().getColor(R.color.progress_normal_blue));
		noThreatIcon.setVisibility(View.GONE);
		scanIcon.setContentDescription(getResources().getString(R.string.scan));
		scanIcon.setOnClickListener(this);

		scanInfo.setText(getResources().getString(R.string.tap_to_scan));
		threatInfo.setVisibility(View.VISIBLE);
		threatInfo.setText(getResources().getString(R.string.tap_to_scan_summary));
		lastScanDate.setVisibility(View.GONE);
		scanInfoIcon.setVisibility(View.GONE);

		scanAgainButton.setVisibility(View.GONE);
		scanAgainButton.setOnClickListener(null);
	}

	private void showNoThreatsState() {
		// The listener is set here and then cleared below, so after this method only the
		// scan-again button starts a new scan, unless a denied permission attaches the
		// no-permission listener. On Android, setting a non-null click listener also makes the
		// view clickable again.
		scanIcon.setOnClickListener(this);
		scanInfo.setText(R.string.no_threats_found);
		scanInfo.announceForAccessibility(getString(R.string.no_threats_found));

		scanIcon.setImageResource(R.drawable.vsm_scanner_no_threats);
		scanAgainButton.setVisibility(View.VISIBLE);
		scanIcon.setOnClickListener(null);
		scanIcon.setContentDescription(getString(R.string.scan_completed));
		scanIcon.setClickable(false);
		scanAgainButton.setOnClickListener(this);
		threatInfo.setVisibility(View.GONE);
		statusTitle.setVisibility(View.GONE);
		noThreatIcon.setVisibility(View.VISIBLE);
		lastScanDate.setVisibility(View.GONE);
		// The permission tip icon is shown when a storage or SMS permission is still missing, as
		// worked out by getPermissionIconVisibility.
		scanInfoIcon.setVisibility(getPermissionIconVisibility());
		showSummary = false;

		// When either read permission is missing, tapping the no-threats icon opens the threat
		// list with the no-permission extra, in place of doing nothing.
		if (isPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
				|| isPermissionDenied(Manifest.permission.READ_SMS)) {
			scanIcon.setOnClickListener(threatListNoPermissionListener);
		}

	}

	private boolean isPermissionDenied(String permission) {
		// Any result other than PERMISSION_GRANTED counts as denied.
		return ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED;
	}

	private int getPermissionIconVisibility() {

		// All three all-files conditions must hold: the helper needs all-files access, access is
		// still required, and the file scope is 1 or 3. If that fails, the icon can still appear
		// when shouldOpenPermissions reports a missing permission.
		final boolean hasPermissionDenied = permissionHelper.needsAllFilesAccess()
				&& permissionChecker.isAccessRequired()
				&& needsStoragePermission(ConfigStore.getInstance(appContext).getScanSettings());
		final boolean showPermissionTipIcon = hasPermissionDenied
				|| shouldOpenPermissions(getActivity());

		return showPermissionTipIcon ? View.VISIBLE : View.GONE;
	}

	private boolean isFilesScanEnabled() {
		return ConfigStore.getInstance(getActivity()).getBoolean("SETTINGS", "FilesScan", false);
	}

	private void showThreatFoundState() {
		// In this state the icon opens the threat list, and startScanFlow refuses to scan while
		// any threat remains.
		scanIcon.setOnClickListener(threatListListener);
		int threat_count = getThreatCount();
		scanInfo.setText(threat_count == 1 ? appContext
				.getText(R.string.vsm_str_detected_one_threat) : appContext.getString(
				R.string.vsm_str_detected_threats, threat_count));
		scanInfo.announceForAccessibility(threat_count == 1 ? appContext
				.getText(R.string.vsm_str_detected_one_threat) : appContext.getString(
				R.string.vsm_str_detected_threats, threat_count));

		scanIcon.setImageResource(R.drawable.vsm_scanner_threat_found_circle);
		scanAgainButton.setVisibility(View.GONE);
		threatInfo.setVisibility(View.GONE);
		lastScanDate.setVisibility(View.VISIBLE);

		long d = SettingsStore.getInstance(getAppContext()).getLastScanTime();
		String lastScanTime;
		String lastScanValue;
		// A stored last scan time of 0 hides the date line, and no formatted date is built.
		if (d != 0) {
			lastScanTime = UiUtils.formatDate(getAppContext(), d);
			// The text is the tap-to-fix title, a line break, then the last-scan label joined
			// directly to the formatted date.
			lastScanValue = getResources().getString(R.string.tap_to_fix_threats_title) + "\n"
					+ getResources().getString(R.string.last_scan_date) + lastScanTime;
			lastScanDate.setText(lastScanValue);
		} else {
			lastScanDate.setVisibility(View.GONE);
		}

		statusTitle.setVisibility(View.VISIBLE);
		statusTitle.setText(getResources().getString(R.string.fix));
		scanIcon.setContentDescription(getResources().getString(R.string.fix));
		statusTitle.setTextColor(getResources().getColor(R.color.progress_threat_found));

		noThreatIcon.setVisibility(View.GONE);

		scanInfoIcon.setVisibility(getPermissionIconVisibility());
		showSummary = false;

	}

	/*
	 * Call back After completing full device scan
	 */
	public void onScanFinished() {

		TaskRunner.post(new Runnable() {
			@Override
			public void run() {

				// Marks the scan as complete and stores the finish time in two places:
				// SettingsStore gets it as a long, and ConfigStore gets it as a decimal string
				// under SCAN/LastScanDate. The result screen is then built through finishScan.
				synchronized (this) {
					if (Logger.isLoggable(TAG, 3))
						Logger.d(TAG, "ScanFinish");
					scanProgress.setProgress(100.0F);
					scanFinished = true;
					ScanGlobals.scanState = 6;
					long timeStamp = System.currentTimeMillis();
					SettingsStore.getInstance(getContext()).setLastScanTime(timeStamp);

					ConfigStore.getInstance(appContext).setValue("SCAN", "LastScanDate",
							String.valueOf(System.currentTimeMillis()));

					finishScan("DeviceScanManual");
				}
			}
		});

	}

	/**
	 * Posted again so the running flag is cleared and the result drawn after the finish
	 * bookkeeping has run.
	 */
	private void finishScan(final String trigger) {

		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				boolean hasAborted = ScanGlobals.aborted;
				SettingsStore.getInstance(appContext).setScanRunning(Boolean.valueOf(false));
				updateScanResult(true, trigger);
			}
		});

	}

	private void updateScanResult(final boolean shouldAnimate, String trigger) {

		// The trigger is passed on to ScanState; onScanFinished always passes "DeviceScanManual".
		ScanState.onScanCompleted(trigger);

		// finishScan always passes true, so the else branch runs only when UiUtils.useTransitions
		// is off. Only that branch can move the global states to 9 and 11 when no threats remain.
		if (UiUtils.useTransitions && shouldAnimate) {
			if (getActivity() instanceof MainActivity) {
				getActivity().overridePendingTransition(R.anim.slideinleft,
						R.anim.slideoutleft);
			}
		} else {
			if (getThreatCount() == 0 && ScanGlobals.updateState != 10) {
				ScanGlobals.scanState = 9;
				ScanGlobals.updateState = 11;
			}

		}
		// The views are reset first, and then one result state is laid over them based on the
		// threat count at that moment.
		showTapToScanState();

		if (getThreatCount() == 0) {
			SettingsStore.getInstance(appContext).setThreatsFound(false);
			showNoThreatsState();
		} else {
			SettingsStore.getInstance(appContext).setThreatsFound(true);
			showThreatFoundState();
		}

	}

	/*
	 * Other overrides
	 */

	@Override
	public void onClick(View v) {
		// The scan-again button and the status icon both start the same flow; clicks from any
		// other view are ignored.
		switch (v.getId()) {
			case R.id.scan_again:
			case R.id.scan_status:
				startScanFlow(v.getContext());
				break;
			default:
				// ignored
		}
	}

	private void startScanFlow(Context context) {
		// No new scan starts while threats remain; the icon is meant to lead to the threat list
		// instead.
		if (getThreatCount() > 0) {
			return;
		}

		// Click observers are asked in snapshot order, and the first one that returns true takes
		// the click. Entries whose weak reference has been cleared are skipped.
		final List<WeakReference> obs = mClickObserver.snapshot();
		for (WeakReference ob : obs) {
			Clickable.ClickObserver observer = (Clickable.ClickObserver) ob.get();
			if (null != observer) {
				if (observer.onClick(new FragmentRef(this))) {
					return;
				}
			}
		}
		// A fresh queue is built on every tap, with permissions first, then draw-overlays, system
		// settings and usage access, each added only when its check says it is needed.
		mActionQueue = new LinkedList<>();
		if (shouldOpenPermissions(context)) {
			mActionQueue.offer(new EntryFragment.PermissionsAction());
		}
		if (shouldOpenDrawOverlays(context)) {
			mActionQueue.offer(new EntryFragment.DrawOverlaysAction());
		}

		if (shouldOpenSystemSettings(context)) {
			mActionQueue.offer(new EntryFragment.SystemSettingsAction());
		}

		if (shouldOpenUsageAccessSettings(context)) {
			mActionQueue.offer(new EntryFragment.UsageAccessAction());
		}
		// Any queued action sends the flow to the permission request path instead of scanning. In
		// that case the scan is retried later from onActivityResult or the permission callback.
		if (mActionQueue.size() > 0) {
			NotificationSetup.initialize(this.appContext, "");
			onRequestPermission();
		} else {
			tryStartScan();
		}
	}

	public void tryStartScan() {
		scanIfAllowed();
	}

	@Override
	protected void onRequestPermission() {
		// Skipped while a scan is pending. If the tip popup is not shown because nothing is
		// denied, the base class permission request runs instead.
		if (!ScanState.isScanPending(getAppContext())) {
			if (!showPermissionTipPopup(getPermissions(), true)) {
				requestPermission();
			}
		}
	}

	private void scanIfAllowed() {
		// The onboarding task and the scan attempt run only when at least one of the VSM, AA or WP
		// features is enabled for this context.
		if (shouldOpenAnyPermissionScreen(getAppContext())) {
			startOnboardingIfNeeded();
			startScanIfNeeded();
		}
	}

	private void startScanIfNeeded() {
		// A scan starts only from global state 1 or 9, or from state 6 when the last state was 8;
		// any other state makes the tap do nothing.
		if (ScanGlobals.scanState == 1 || ScanGlobals.scanState == 9
				|| (ScanGlobals.scanState == 6 && ScanGlobals.lastState == 8)) {
			startScan();
		}
	}

	public void startScan() {
		// Clears the finished and aborted flags and marks the scan as running and requested before
		// the scan is handed to ScanController.
		scanFinished = false;
		ScanGlobals.aborted = false;

		SettingsStore.getInstance(appContext).setScanRunning(Boolean.valueOf(true));

		ScanGlobals.scanState = 2;
		SettingsStore.getInstance(getActivity()).setScanRequested(Boolean.valueOf(true));
		scanIcon.announceForAccessibility(getResources().getString(R.string.scan_in_progress));
		beginScan();
	}

	private void beginScan() {
		ScanGlobals.scanState = 2;
		showTapToScanSummary();
		ScanController.getInstance(getAppContext()).setObserver(this);
		ScanController.getInstance(getAppContext()).connect();
		// Switches to the scanning layout first, then attaches this fragment as the observer and
		// connects, and only then starts the full scan.
		ScanController.getInstance(getAppContext()).startFullScan();
	}

	private boolean shouldOpenAnyPermissionScreen(Context context) {
		return isVsmFeatureEnabled(context) || isAaFeatureEnabled(context)
				|| isWpFeatureEnabled(context);
	}

	protected Context getAppContext() {
		// Returns the context captured in initViews. Before that, for example if a callback
		// arrives early, it returns the process-wide context from ConfigStorage.
		if (null != this.appContext) {
			return this.appContext;
		} else {
			return ConfigStorage.getAppContext();
		}
	}

	@Override
	public void onThreatAdded(final Threat mThreat) {

		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				if (Logger.isLoggable(TAG, 3))
					Logger.d(TAG, "threat added");
				// isActive always returns true, so this guard never stops the update.
				if (!isActive()) {
					return;
				}
				addThreat(mThreat);
				// The whole screen state is chosen again, so the first threat found switches it to
				// the threats-found layout.
				refreshScanState();
			}
		});
	}

	/**
	 * Method to add newly scanned threat Object in our Threat List.
	 */
	public void addThreat(Threat threat) {

		boolean inTargetList = false;
		Iterator<AppDataItem> dataItemIt = threatItems.iterator();
		while (dataItemIt.hasNext()) {
			AppDataItem item = dataItemIt.next();
			if (item instanceof ThreatInfo) {
				// Threats are matched by object id without regard to case, so a repeat report of
				// the same threat leaves the list unchanged.
				if (((ThreatInfo) item).threat.getObjectId().equalsIgnoreCase(
						threat.getObjectId().toString())) {
					inTargetList = true;
					break;
				}
			}
		}

		if (!inTargetList) {
			ThreatInfo info = createThreatInfo(threat);
			threatItems.add(info);
		}
		// Runs even when nothing was added, so the status check follows every threat event.
		updateThreatStatus(false);

	}

	private void updateThreatStatus(final boolean isThreatDelete) {

		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "allThreatsStatusUpdate run() called isThreatDelete::"
						+ isThreatDelete + " Count::" + getThreatCount());
				// When the count reaches zero the local list is emptied. A deletion is reported to
				// ScanState, and the cleared notice is sent unless the global scan state is 6.
				if (getThreatCount() > 0) {
					int currentState = ScanGlobals.scanState;
				} else {
					threatItems.clear();
					if (isThreatDelete) {
						ScanState.onThreatsDeleted(isThreatDelete);
					}
					if (ScanGlobals.scanState == 6) {
						int finishedState = ScanGlobals.lastState;
					} else {
						ScanState.onThreatsCleared(isThreatDelete);
					}
				}
				int lastState = ScanGlobals.lastState;
			}
		});
	}

	/**
	 * Builds the list entry for a detected threat.
	 */
	public ThreatInfo createThreatInfo(Threat threat) {
		ThreatInfo info = new ThreatInfo();
		info.threat = threat;
		// A new entry starts as flagged and not ignored. An ignored threat becomes ignored and
		// unflagged, and any threat rated 4 is marked handled.
		info.flagged = true;
		info.ignored = false;
		info.handled = false;
		if (ThreatUtils.isIgnored(getAppContext(), info.threat)) {
			info.ignored = true;
			info.flagged = false;
		}
		int mThreatRatingLevel = getThreatRating(info.threat);
		// Every non-APP threat gets rating 4 from getThreatRating and so is marked handled; an APP
		// threat is handled only when its rating works out to 4.
		if (4 == mThreatRatingLevel) {
			info.handled = true;
		}
		info.threatType = getThreatType(info.threat);
		return info;
	}

	private ThreatInfo.ThreatType getThreatType(Threat mThreat) {
		ThreatInfo.ThreatType threatType = ThreatInfo.ThreatType.UNKNOWN;
		// Content types are compared as strings, and MMS maps to ATTACHMENT. A type matching none
		// of the four stays UNKNOWN.
		if (ContentType.FILE.getTypeString().equals(mThreat.getContentType())) {
			threatType = ThreatInfo.ThreatType.FILE;
		} else if (ContentType.SMS.getTypeString().equals(mThreat.getContentType())) {
			threatType = ThreatInfo.ThreatType.SMS;
		} else if (ContentType.MMS.getTypeString().equals(mThreat.getContentType())) {
			threatType = ThreatInfo.ThreatType.ATTACHMENT;
		} else if (ContentType.APP.getTypeString().equals(mThreat.getContentType())) {
			threatType = ThreatInfo.ThreatType.APP;
		}

		return threatType;
	}

	private int getThreatRating(Threat mThreat) {
		// Only APP threats can get a rating other than 4. A behaviour threat starts at 3, and a
		// stored MCRepRating of 3 or 4 then overrides the start value. For example, a behaviour
		// threat with rating "4" gives 4, and one with rating "2" keeps 3. A value that is not a
		// whole number makes Integer.parseInt throw NumberFormatException.
		int mThreatRatingLevel = 4;
		if (ContentType.APP.getTypeString().equals(mThreat.getContentType())) {
			if (ThreatUtils.isBehaviourThreat(mThreat)) {
				mThreatRatingLevel = 3;
			} else {
				mThreatRatingLevel = 4;
			}
			final String ratingAsStr = mThreat.getMeta("ThreatMeta.MCRepRating");
			if (ratingAsStr != null) {
				final int rating = Integer.parseInt(ratingAsStr);
				if (rating == 4 || rating == 3) {
					mThreatRatingLevel = rating;
				}
			}
		}
		return mThreatRatingLevel;
	}

	@Override
	public void onThreatRemoved(Threat threat) {
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				// The list is searched only while the manager still reports threats. At zero,
				// updateThreatStatus empties the whole list anyway, and both paths report it as a
				// deletion.
				if (getThreatCount() > 0) {
					Iterator<AppDataItem> dataItemIt = threatItems.iterator();
					while (dataItemIt.hasNext()) {
						AppDataItem item = dataItemIt.next();
						if (item instanceof ThreatInfo) {
							if (((ThreatInfo) item).threat.getObjectId().equalsIgnoreCase(
									threat.getObjectId().toString())) {
								dataItemIt.remove();
								break;
							}
						}
					}
					updateThreatStatus(true);
				} else {
					updateThreatStatus(true);
				}
			}
		});
	}

	@Override
	public void onThreatChanged(Threat threat, Threat mNewThreat) {
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				if (Logger.isLoggable(TAG, 3))
					Logger.d(TAG, "threat changed");
				if (!isActive()) {
					return;
				}
				// A changed threat goes through addThreat with its new version. An entry with the
				// same object id is kept as it is, and a new id adds an entry.
				addThreat(mNewThreat);
			}
		});
	}

	private View.OnClickListener threatListNoPermissionListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Both listeners open the threat list as a new task from the application context. They
			// differ only in the Nopermission extra: "Nopermission" here and an empty string in
			// threatListListener.
			Intent noPermissionIntent = IntentFactory.forClass(getAppContext(),
					VZWThreatListView.class);
			noPermissionIntent.putExtra("Nopermission", "Nopermission");
			noPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getAppContext().startActivity(noPermissionIntent);
		}
	};

	private View.OnClickListener threatListListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = IntentFactory.forClass(getAppContext(), VZWThreatListView.class);
			intent.putExtra("Nopermission", "");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getAppContext().startActivity(intent);
		}
	};

	@Override
	public void setTriggerListener(ActionTrigger.Listener action) {
	}

	@Override
	public List<String> getActionNames() {
		return null;
	}

	@Override
	public void onTrigger() {
		// Posted, and dropped when the fragment is no longer attached, since startScanFlow needs a
		// context.
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					startScanFlow(getActivity());
				}
			}
		});
	}

	private boolean isActive() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration from initViews and clears the scan observer, so no threat or
		// scan callback reaches this fragment after it is destroyed.
		if (this.threatManager != null) {
			threatManager.unregisterListener(this);
		}
		ScanController.getInstance(getAppContext()).setObserver(null);
	}

	@Override
	public String[] getPermissions() {
		List<String> pers2Check = new LinkedList<>();
		final ConfigStore.ScanSettings storeFlags = ConfigStore.getInstance(appContext).getScanSettings();
		// READ_SMS is added only when the stored scan settings and ConfigFlags both enable SMS
		// scanning.
		if (storeFlags.smsEnabled) {
			if (ConfigFlags.isSmsScanEnabled(appContext)) {
				pers2Check.add(Manifest.permission.READ_SMS);
			}
		}

		// The all-files marker takes precedence over the normal storage permission, and the two
		// are never both added. For example, if access is required and FilesScan is on, the result
		// is "AllFilesAccess". If the helper does not need all-files access and the file scope is
		// 1, it is READ_EXTERNAL_STORAGE.
		if (permissionChecker.isAccessRequired() && isFilesScanEnabled()) {
			pers2Check.add("AllFilesAccess");
		} else if (!permissionHelper.needsAllFilesAccess() && needsStoragePermission(storeFlags)) {
			pers2Check.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		return pers2Check.toArray(new String[0]);
	}

	private boolean needsStoragePermission(ConfigStore.ScanSettings storeFlags) {
		// Only file scopes 1 and 3 need storage access; any other value needs none.
		return storeFlags.fileScope == 1 || storeFlags.fileScope == 3;
	}

	/**
	 * Call PermissionTutorial Activity to ask for permission related to Threat Scan
	 *
	 * @param pers2Check
	 *           An array of permissions to be checked
	 * @param isBeforeScan
	 *           Whether or not permission check is requested before scanning device
	 * @return
	 *         false, no need to show Permission Tutorial
	 *         true, missing permission found, showing Permission Tutorial
	 */
	private boolean showPermissionTipPopup(String[] pers2Check, boolean isBeforeScan) {
		Logger.log(TAG, "Called showPermissionTipPopup. pers2Check =" + Arrays.toString(pers2Check)
				+ ", isBeforeScan = " + isBeforeScan);
		String[] missingPermissions = PermissionUtils.getDeniedPermissions(appContext, pers2Check);
		// Nothing is shown when every requested permission is granted, which is how
		// onRequestPermission decides to fall back to requestPermission.
		if (0 == missingPermissions.length)
			return false;

		Bundle bundle = new Bundle();
		bundle.putAll(buildPermissionTipBundle(missingPermissions, isBeforeScan));

		// The denied list, the before-scan flag and the trigger name are added after the title and
		// description bundle, so these keys win if the names ever clash.
		bundle.putStringArray("permissions", missingPermissions);
		bundle.putBoolean("key_is_before_scan", isBeforeScan);
		bundle.putString("Trigger", "Security Scan");

		Intent intent = IntentFactory.forAction(getAppContext(),
				"mcafee.vzw.intent.action.permission_guide");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		// The request code 10006 is the one onActivityResult checks for.
		startActivityForResult(intent, 10006);
		return true;
	}

	private Bundle buildPermissionTipBundle(String[] missingPermissions, boolean isBeforeScan) {
		Bundle bundle = new Bundle();
		Logger.log(TAG, "Missing permissions = " + Arrays.toString(missingPermissions));
		// Expects at least one entry; the caller returns early on an empty array. Two or more
		// missing permissions get the combined SMS-and-file text, chosen by the before-scan flag.
		if (missingPermissions.length > 1) {
			Logger.log(TAG, "Case: Both SMS & storage permissions not granted (isBeforeScan:"
					+ isBeforeScan + ")");
			if (isBeforeScan) {
				bundle.putString("title",
						getString(R.string.header_permission_needed));
				bundle.putString("description",
						getString(R.string.permission_tutorial_description_scan_sms_file));
			} else {
				bundle.putString("title",
						getString(R.string.header_permission_needed));
				bundle.putString("description",
						getString(R.string.permission_tutorial_description_scan_sms_file_after));
			}
		} else {
			// With a single missing permission, the text is chosen by which permission it is.
			// Storage and the all-files marker share the file text, and any other single value
			// leaves the bundle empty.
			if (missingPermissions[0].equals(Manifest.permission.READ_SMS)) {
				Logger.log(TAG, "Case: SMS permission not granted (isBeforeScan:" + isBeforeScan
						+ ")");
				if (isBeforeScan) {
					bundle.putString("title",
							getString(R.string.header_sms_permission_needed));
					bundle.putString("description",
							getString(R.string.permission_tutorial_description_scan_sms));
				} else {
					bundle.putString("title",
							getString(R.string.header_permission_needed));
					bundle.putString("description",
							getString(R.string.permission_tutorial_description_scan_sms_after));
				}
			} else if (missingPermissions[0]
					.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
					|| missingPermissions[0]
							.equals("AllFilesAccess")) {
				Logger.log(TAG, "Case: Storage permission not granted (isBeforeScan:"
						+ isBeforeScan + ")");
				if (isBeforeScan) {
					bundle.putString("title",
							getString(R.string.header_storage_permission_needed));
					bundle.putString("description",
							getString(R.string.permission_tutorial_description_scan_file));
				} else {
					bundle.putString("title",
							getString(R.string.header_permission_needed));
					bundle.putString("description",
							getString(R.string.permission_tutorial_description_scan_file_after));
				}
			}
		}
		return bundle;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10006) {
			// OK moves on to the system permission request. Any other result retries the scan at
			// once, and startScanFlow is not run again.
			if (resultCode == Activity.RESULT_OK) {
				requestMissingPermissions(resultCode);
			} else {
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						tryStartScan();
					}
				});
			}
		}

	}

	private void requestMissingPermissions(int resultCode) {

		Activity activity = getActivity();
		if (null == activity) {
			return;
		}
		// The result code was already checked by the caller, so only the RESULT_OK path can reach
		// this branch.
		if (resultCode == Activity.RESULT_OK) {

			// Denied permissions are reported before the request and again with the outcome. After
			// the user answers, the scan is retried whatever was granted.
			final String[] deniedPers = PermissionUtils.getDeniedPermissions(activity, getPermissions());
			PermissionUtils.reportPermissions(activity, "Security Scan", deniedPers, null);
			((BaseActivity) activity).requestPermissions(getPermissions(),
					new BaseActivity.PermissionResultListener() {
						@Override
						public void onRequestPermissionsResult(String[] permissions,
								boolean[] flags, String[] deniedPermissions, boolean[] denied) {
							PermissionUtils.reportPermissions(activity.getApplicationContext(),
									"Security Scan", deniedPermissions, denied);

							TaskRunner.post(new Runnable() {
								@Override
								public void run() {
									tryStartScan();
								}
							});
						}
					});
		}
	}

	private void startOnboardingIfNeeded() {
		// Runs only while onboarding is not complete. It starts FullDeviceScanTask on the
		// application context before the normal scan check in scanIfAllowed.
		boolean isFirstRun = !(SettingsStore.getInstance(getAppContext()).isOnboardingComplete());
		if (isFirstRun) {
			new FullDeviceScanTask(this.appContext).start();
		}
	}

}
