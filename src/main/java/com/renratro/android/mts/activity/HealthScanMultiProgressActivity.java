/*
 * Shows live progress of a health scan as three rows, fed by listeners registered on the
 * ScanManager scans. The overall scan drives a HealthScanListener, and the battery, memory and
 * storage scans each drive a RowScanListener bound to the batteryRow, memoryRow and storageRow
 * respectively. onCreate starts HealthScanService unless the overall scan already reports
 * progress. openScanResults forwards the low-battery flag and action id to the results screen,
 * marks the scan finished and closes this screen. onStop then shows a scan notification. onDestroy
 * removes every listener that onCreate added.
 */
package com.renratro.android.mts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.mts.R;
import com.renratro.android.mts.components.MtsComponents;
import com.renratro.android.mts.core.ScanManager;
import com.renratro.android.mts.notification.ScanNotification;
import com.renratro.android.mts.scan.ScanResultModel;
import com.renratro.android.mts.service.HealthScanService;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.mts.util.ScanListener;
import com.renratro.android.util.locator.ServiceLocator;

public class HealthScanMultiProgressActivity extends BaseActivityWithApplicationHeader {

	/**
	 * initRows creates these rows, and they must exist before onCreate builds the row listeners
	 * that wrap them.
	 */
	protected ScanProgressRow batteryRow;
	protected ScanProgressRow memoryRow;
	protected ScanProgressRow storageRow;
	private String scanCompleteText;
	private String scanningFileText;
	private String waitingText;
	private String percentText;
	public ScanManager scanManager;
	private ScanListener batteryListener;
	private ScanListener memoryListener;
	private ScanListener storageListener;
	private ScanListener cpuListener;
	/**
	 * Because this field is static, its value outlives this instance. A later launch without
	 * extras keeps using the previous action id.
	 */
	private static String actionId;
	/**
	 * volatile makes a write done on another thread visible to the read in onStop.
	 */
	private volatile boolean scanFinished;
	/**
	 * The flag is ORed with each incoming intent's extra, so once set it stays true until
	 * openScanResults clears it.
	 */
	private boolean lowBatteryScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout id comes from an overridable method, and it is applied before initRows so the
		// rows are built against the inflated views.
		setContentView(getApplicationHeaderView());
		scanCompleteText = getString(R.string.health_scan_multi_scan_complete);
		scanningFileText = getString(R.string.health_scan_multi_scanning_file);
		waitingText = getString(R.string.health_scan_multi_waiting_for_scan);
		percentText = getString(R.string.health_scan_multi_percent_complete);
		scanManager = ScanManager.getInstance(getApplicationContext());
		initRows();

		// The listener variable names are offset from their rows. memoryListener updates
		// batteryRow and listens to the battery scan, and the same shift applies to the next two.
		batteryListener = createBatteryListener();
		memoryListener = createRowListener(batteryRow);
		storageListener = createRowListener(memoryRow);
		cpuListener = createRowListener(storageRow);

		scanManager.getOverallScan().addListener(batteryListener);
		scanManager.getBatteryScan().addListener(memoryListener);
		scanManager.getMemoryScan().addListener(storageListener);
		scanManager.getStorageScan().addListener(cpuListener);

		// This paints each row from its scan's current state. A progress of -1 shows waiting, and
		// any other value is shown as a percentage.
		batteryRow.updateFromScanResult();
		memoryRow.updateFromScanResult();
		storageRow.updateFromScanResult();

		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			actionId = extras.getString("action_id");
		}
		
        boolean intentLowBatteryScan = getIntent().getBooleanExtra("lowBatteryScanExtra", false);
        lowBatteryScan = lowBatteryScan || intentLowBatteryScan;
		
		// a scan already in progress is not started again
		if (scanManager.getOverallScan().getProgress() > -1) {
			// Only -1 counts as not started, so any other progress, including 100, takes this
			// branch and merely sends the in-progress event.
			MtsComponents.getInstance(getApplicationContext()).getScanInProgressEvent().send();
		} else {
			// The account utility is told the scan has started before the service is launched.
			AccountUtil.notifyScanStarted(getApplicationContext(), actionId);
			startScanService();
		}

		hideHeaderButtons();
	}

	protected int getApplicationHeaderView() {
		return R.layout.health_scan_progress;
	}

	protected void initRows() {
		batteryRow = new BatteryProgressRow(this);

		memoryRow = new MemoryProgressRow(this);

		storageRow = new StorageProgressRow(this);

	}

	private void hideHeaderButtons(){
		updateHeader(false, false, false);
	}
	
	/**
	 * Within this class, finish is called only from openScanResults.
	 */
	@Override
	public void onBackPressed() {
		//disable back button
    }

	/**
	 * updateFromScanResult and the show methods use scanResultModel, statusText, progressIcon,
	 * progressBar and completeIcon without null checks, so they must be assigned first. fileText
	 * is optional.
	 */
	public class ScanProgressRow {
		ImageView progressIcon;
		protected TextView statusText;
		protected ProgressBar progressBar;
		ImageView completeIcon;
		TextView fileText;
		protected ScanResultModel scanResultModel;

		/**
		 * A progress of -1 means waiting. Any other value goes to updateProgress with no detail,
		 * so fileText is left unchanged.
		 */
		public void updateFromScanResult() {
			int progress = scanResultModel.getProgress();
			if (progress == -1) { // waiting
				showWaiting();
			} else {
				updateProgress(progress, null);
			}
		}

		/**
		 * At 100 the row shows complete. Otherwise, for example at 42, the bar is set to 42 and
		 * the status reads "42" followed by percentText. A detail that is not a String throws a
		 * ClassCastException.
		 */
		public void updateProgress(int percent, Object detail) {
			if (percent == 100) {
				showComplete();
			} else {
				progressIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(percent);
				statusText.setText(percent + percentText);
				if (detail != null && fileText != null) {
					String message = (String) detail;
					fileText.setVisibility(View.VISIBLE);
					fileText.setText(scanningFileText + " " + message);
				}
			}
		}

		/**
		 * updateProgress touches views and must run on the UI thread. This method can be called
		 * from any thread because it posts the update through runOnUiThread.
		 */
		public void postProgress(final int percent, final Object detail) {
			runOnUiThread(new ProgressUpdateRunnable(this, percent, detail));
		}

		protected void showWaiting() {
			progressIcon.setVisibility(View.INVISIBLE);
			statusText.setText(waitingText);
			progressBar.setVisibility(View.GONE);
			completeIcon.setVisibility(View.GONE);
			if (fileText != null) {
				fileText.setVisibility(View.GONE);
			}
		}

		protected void showComplete() {
			progressIcon.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.GONE);
			completeIcon.setVisibility(View.VISIBLE);
			statusText.setText(scanCompleteText);
			if (fileText != null) {
				fileText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The same listener instances that onCreate added are removed, so the shared scans stop
		// calling into a destroyed activity.
		scanManager.getOverallScan().removeListener(batteryListener);
		scanManager.getBatteryScan().removeListener(memoryListener);
		scanManager.getMemoryScan().removeListener(storageListener);
		scanManager.getStorageScan().removeListener(cpuListener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean intentLowBatteryScan = intent.getBooleanExtra("lowBatteryScanExtra", false);
		lowBatteryScan = lowBatteryScan || intentLowBatteryScan;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A notification is shown only after openScanResults has set scanFinished.
		if (scanFinished) {
			AccountUtil.showScanNotification(getApplicationContext(), new ScanNotification(getApplicationContext()));
		}
	}

	private ScanListener createBatteryListener() {
		return new HealthScanListener(this);
	}

	private ScanListener createRowListener(final ScanProgressRow row) {
		return new RowScanListener(this, row);
	}

	/**
	 * The start event is sent before the service is started. action_id is attached only when it is
	 * non-null.
	 */
	private void startScanService() {
		MtsComponents.getInstance(getApplicationContext()).getScanStartEvent().send();
		Intent service = new Intent(this, HealthScanService.class);
		if (null != actionId) {
            service.putExtra("action_id", actionId);
		}
		startService(service);
	}

	final void openScanResults() {
		// The results activity class is resolved through ServiceLocator rather than named
		// directly.
		Class<?> aClass = ServiceLocator.getInstance().resolve(ScanResultsActivity.class);
		Intent scanResultIntent = new Intent(this, aClass);
		//Pass the low battery status forward
        scanResultIntent.putExtra("lowBatteryScanExtra", lowBatteryScan);
        
		if (null != actionId) {
            scanResultIntent.putExtra("action_id", actionId);
		}
		//Clear the low battery status after using it
		lowBatteryScan = false;
		// This is set before finish, so the onStop that follows sees it and shows the
		// notification.
		scanFinished = true;
		
		startActivity(scanResultIntent);
		finish();
	}

}
