/*
 * Connects the scan screen to the scanner: handleAction turns SCAN_START into startScan, which
 * tells the reporter a scan began and then launches one, while threat callbacks feed the same
 * reporter. setDependencies must run first, since both paths use its context and reporter.
 */
package com.quavevex.suite.scan.UIHandlers;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.quavevex.suite.fragments.MainScanFragmentX;
import com.quavevex.suite.scan.support.ThreatLevelReporter;

import java.util.List;

public class ScanUIHandler implements ThreatManager.ThreatEventListener {
    private Context context;
	private ThreatLevelReporter statusReporter;
	
    /**
     * Levels handed to the reporter; only HighRisk is sent from this class.
     */
    public enum ThreatType {
    	NoRisk,
    	LowRisk,
    	MediumRisk,
    	HighRisk
    }
    
    public void setDependencies(Context context, ThreatLevelReporter reporter){
    	this.context = context;
    	this.statusReporter = reporter;
    }
	/**
	 * Any event other than SCAN_START is ignored.
	 */
	public void handleAction(MainScanFragmentX.ActionEvent event) {
		switch(event){
		case SCAN_START:
			startScan();
			break;
		}
	}
	
	public void startScan(){
		statusReporter.onScanStarted();
		applyScanType();
	}
	
	// Starts a quick scan when no scan type is stored, otherwise repeats the stored one.
	private void applyScanType(){
		ScanLauncher sLauncher = ScanLauncher.getInstance(context);
		String scanType;
		if(sLauncher.getLastScanType().equals("none")) {
			scanType = "DeviceScanQuick";
			sLauncher.launchScan(scanType);
		} else {
			sLauncher.relaunchScan(sLauncher.getLastScanType());
		}
	}
	@Override
	public List<String> getMonitoredTypes() {
		return null;
	}
	@Override
	public void onThreatDetected(Threat threat) {
		// Every detection reports HighRisk, whatever the threat holds.
		statusReporter.reportThreatLevel(ThreatType.HighRisk);
	}
	/**
	 * Changed or removed threats leave the reported level as it is.
	 */
	@Override
	public void onThreatChanged(Threat oldThreat, Threat newThreat) {
	}
	@Override
	public void onThreatRemoved(Threat threat) {
	}
}
