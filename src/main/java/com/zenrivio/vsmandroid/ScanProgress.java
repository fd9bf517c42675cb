/*
 * Runs the on-demand device scan screen. On creation it fetches the device scan service from the
 * SDK manager, starts a manual scan when virus scanning is enabled, and registers an observer for
 * scan events. While the screen is visible, a runnable polls the current scan's progress report
 * every 200 ms and passes it to a holder of the screen's views. Pausing stops the polling, and
 * destruction also unregisters the observer. When the scan finishes or fails, the observer saves
 * the result, may show an app-scan warning toast, opens either the infection alert or the scan
 * summary screen, and closes this one.
 */
package com.zenrivio.vsmandroid;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.app.BaseActivity;

import app.manager.VirusScanManager;

import java.util.List;

/**
 * Shows the progress of the device scan and lets the user hide or cancel it.
 */
public class ScanProgress extends BaseActivity {
	/**
	 * Delay between progress polls; the poll reposts itself with this delay, so a visible screen
	 * refreshes about five times a second.
	 */
	private final int pollIntervalMs = 200;
	private static final String LOG_TAG = "ScanProgress";
	private DeviceScanMgr scanManager = null;
	private ScanViews views = null;
	private ConfigStore.ScanSettings scanSettings = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(LOG_TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.vsm_scan);

		views = new ScanViews();
		
		// Starting the scan and registering the observer both depend on this service; if the
		// lookup returns null, neither happens and the screen is updated only by polling.
		scanManager = (DeviceScanMgr) SdkManager
				.getInstance(getApplicationContext()).getService(
						"sdk:DeviceScanMgr");
		if (scanManager != null) {
				if (VirusScanManager.getInstance(this).isEnabled()) {
					startManualScan();
				}
				// Registered even when scanning is disabled and no scan was started here;
				// onDestroy removes it again.
				scanManager.registerDeviceScanMgrObserver(scanListener);	
		}
	}

	@Override
	public void onPause() {
		Logger.debug(LOG_TAG, "onPause");
		
		// Removing the poll breaks its self-repost chain, so no updates run while the screen is
		// hidden; onResume starts it again.
		TaskRunner.remove(pollRunnable);
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.debug(LOG_TAG, "onResume");

		super.onResume();
		// Runs one poll at once, which then reposts itself every pollIntervalMs until onPause or
		// onDestroy removes it.
		pollRunnable.run();
	}

	@Override
	public void onDestroy() {
		Logger.debug(LOG_TAG, "onDestroy");
		if (scanManager != null) {
			scanManager.unregisterDeviceScanMgrObserver(scanListener);
		}
		TaskRunner.remove(pollRunnable);
		
		super.onDestroy();
	}

	/**
	 * Holds the scan screen's views, looked up once in the constructor, so it must be built after
	 * setContentView; it also handles the hide and cancel clicks.
	 */
	private class ScanViews implements View.OnClickListener {
		private TextView scannedView = null;
		private TextView detectedView = null;
		private TextView deletedView = null;
		private TextView failedView = null;
		private TextView scanningView = null;
		private TextView subScanningView = null;
		private TextView statusView = null;
		private ProgressBar progressBar = null;
		private Button cancelButton = null;
		private Button detectedThreatsButton = null;
		private Button hideButton = null;
		private TextView detectedLabel = null;
		
	  public ScanViews() {
		scannedView = findViewById(R.id.id_scan_file_scanned);
		detectedView = findViewById(R.id.id_scan_file_dected);
		deletedView = findViewById(R.id.id_scan_file_deleted);
		deletedView.setVisibility(View.GONE);
		failedView = findViewById(R.id.id_scan_file_failed);
		scanningView = findViewById(R.id.id_scan_file_scanning);
		subScanningView = findViewById(R.id.id_scan_subfile_scanning);
		subScanningView.setVisibility(View.GONE);
		statusView = findViewById(R.id.id_scan_status);
		progressBar = findViewById(R.id.id_scan_progress_bar);
		cancelButton = findViewById(R.id.id_scan_progress_scan_cancel);
		cancelButton.setOnClickListener(this);
		hideButton = findViewById(R.id.id_scan_progress_scan_hide);
		hideButton.setOnClickListener(this);
		detectedThreatsButton = findViewById(R.id.id_scan_progress_detected_threats);
		detectedThreatsButton.setVisibility(View.GONE);
		detectedLabel = findViewById(R.id.id_scan_file_dected_label);
	  }
	  
	  public void updateProgress(ProgressReport task) {
		scannedView.setText(Long.toString(task.itemsScanned));
		detectedView.setText(Long.toString(task.threats));
		deletedView.setText(Long.toString(0));
		failedView.setText(Long.toString(task.errors));
		// percent is scaled to the bar's range: with a max of 100, a percent of 0.25 sets 25.
		progressBar.setProgress((int)(task.percent * progressBar.getMax()));
		
		// While waiting for reference scans, the item line changes only once some progress exists;
		// at zero percent it keeps its previous text.
		if(!task.waitingForReferenceScans){
			if(task.subItemScanning != null && task.subItemScanning.length() > 0)
				this.scanningView.setText(task.itemScanning + ": " + task.subItemScanning);
			else
				this.scanningView.setText(task.itemScanning);
		}else if(0.0f < task.percent){
			this.scanningView.setText(getString(R.string.vsm_str_waiting_for_cloudscan_result));
		}
		
		// Toggle detected view color to red.
		if(task.threats > 0) {
			detectedView.setTextColor(0xFFFF0000);
			detectedLabel.setTextColor(0xFFFF0000);
		}
		
		// Update scan status display.
		String message = "";
		// The status text follows the content type being scanned; MMS and SMS share one message,
		// and any other type clears the text.
		if(task.contentTypeScanning.equals(ContentType.APP.getTypeString())){
			message = getString(R.string.vsm_str_scanning_packages);
		}else if(task.contentTypeScanning.equals(ContentType.MMS.getTypeString())){
			message = getString(R.string.vsm_str_scanning_messages);
		}else if(task.contentTypeScanning.equals(ContentType.SMS.getTypeString())){
			message = getString(R.string.vsm_str_scanning_messages);
		}
		this.statusView.setText(message);
	  }
	  
	  public void onClick(View v) {
		if (v == this.hideButton) {
			hideAndFinish();;
		} else if (v == this.cancelButton) {
			// Disabled before the cancel request is made; the screen then closes the same way as
			// hide.
			cancelButton.setEnabled(false);
			ScanLauncher.cancelScan(ScanProgress.this);
			hideAndFinish();
		}
	  }
	}
	
	private DeviceScanMgr.DeviceScanMgrObserver scanListener = new DeviceScanMgr.DeviceScanMgrObserver() {
		  @Override
		  public void onStart(DeviceScanMgr.DeviceScanTask task) {
			  // A newly started scan also posts the poll, in addition to any chain that onResume
			  // started.
			  TaskRunner.post(pollRunnable);
		  }

		  @Override
		  public void onFail(DeviceScanMgr.DeviceScanTask task) {
			  // Failure passes reason 4, which suppresses the app-scan toast and always leads to
			  // the summary screen; onFinish passes 0 together with the infected list.
			  onScanFinished(task, 4, null);
		  }

		  @Override
		  public void onFinish(DeviceScanMgr.DeviceScanTask task, int totalScannedObjs, List<InfectedObj> infectedObjs) {
			  onScanFinished(task, 0, infectedObjs);
		  }

		  private void onScanFinished(DeviceScanMgr.DeviceScanTask task, int reason, final List<InfectedObj> infectedObjs) {
				// The report and the request content are read on the callback's thread; the UI
				// work below is posted to TaskRunner.
				final ProgressReport taskObj = task.getProgressReport();
				final int endReason = reason;
				final List<ContentEnumerator> items = task.getRequest().contentList;
				
				TaskRunner.post(new Runnable(){

					@Override
					public void run() {
				  
						//need show scan app exception toast?
						boolean isNormalExit = true;
						// isNormalExit turns false when any enumerator in the request is an
						// ApplicationEnumerator, so only scans that include apps can show the
						// toast.
						if(items != null){
							for (ContentEnumerator item : items) {
								if (item instanceof ApplicationEnumerator) {
									isNormalExit = false;
								}
							}
						}
					  
						// The toast appears only for an app scan that made some progress, counted
						// zero items and did not end through onFail; for example, percent 0.4 with
						// itemsScanned 0 on the APP type shows it.
						if((null != taskObj 
								&& (int)taskObj.itemsScanned == 0
								&& 0.0f < taskObj.percent
								&& 4 != endReason
								&& taskObj.contentTypeScanning.equals(ContentType.APP.getTypeString())
								&& !isNormalExit)){
							MessageToast.makeText(getApplicationContext(), 
									getString(R.string.vsm_str_app_scan_exception), 
									Toast.LENGTH_LONG)
									.show();
						}
						
						// A scan that ran to its end and found something hands on to the infection
						// alert, any other end to the scan summary. The screen finishes on every scan
						// end, whether or not the toast was shown.
						int found = infectedObjs == null ? 0 : infectedObjs.size();
						// With no report, the scanned count and elapsed time are saved as 0; found
						// is 0 when no infected list was passed, as on failure.
						OdsSummary.saveScanResult(getApplicationContext(), endReason,
								taskObj == null ? 0 : taskObj.itemsScanned, found,
								taskObj == null ? 0 : taskObj.elapsedTime);
						if (4 != endReason && found > 0) {
							startActivity(IntentFactory.createIntent(ScanProgress.this, InfectionAlert.class));
						} else {
							startActivity(IntentFactory.createIntent(ScanProgress.this, OdsSummary.class));
						}
						finish();
					}
				  });
				  
		  }
		  
		  @Override
		  public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) {
			  
		  }
			
		  @Override
		  public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int engineMask) {
			  
		  }
	};
	
	private Runnable pollRunnable = new Runnable() {
		  @Override
		  public void run() {
			  // Returns null when no scan is current; the poll then skips the update but still
			  // reposts itself.
			  ProgressReport task = ScanLauncher.getCurrentScan(ScanProgress.this);
			  if (null != task)
				  views.updateProgress(task);
			  TaskRunner.postDelayed(pollRunnable, pollIntervalMs);
		  }
	};
	
	private void startManualScan() {
		ConfigStore settings;			
		settings = ConfigStore.getInstance(getApplicationContext());
		// Kept in a field; the same settings are passed to buildRequest to shape the manual scan
		// request.
		scanSettings = settings.getScanSettings();
		if(null != this.scanManager){
			this.scanManager.startDeviceScan(ScanLauncher.buildRequest(getApplicationContext(), "DeviceScanManual", scanSettings), null);
		}
	}
	
    private void hideAndFinish() {
    	// On API level 10 and below, the dialog frame is hidden by hand before the screen
    	// finishes.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
    	{
    		findViewById(R.id.id_dialog_frame).setVisibility(View.GONE);
    	}
		finish();
    }
}
