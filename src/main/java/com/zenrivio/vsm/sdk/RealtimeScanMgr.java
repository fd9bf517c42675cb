package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.List;

/**
 * Entry for Realtime Scan service.
 * 
 *
 */
public interface RealtimeScanMgr {
	/**
	 * Observing realtime scan actions
	 */
	public interface RealtimeScanObserver {
		
		/**
		 * Fired when a scan is started.
		 * @param scanTaskName the task name used in Realtime Scan Engine.
		 * @param path The path of the scanning object.
		 */
		void onScanStart(String scanTaskName, String path);
		
		/**
		 * Fired when a threat is found.
		 * @param obj the infected object
		 */
		void onScanDetect(InfectedObj obj);
		
		/**
		 * Fired when a scan is finished.
		 * 
		 * @param scanTaskName the task name used in Realtime Scan Engine.
		 * @param path The path of the scanning object.
		 * @param objs The list of infected objects.
		 */
		void onScanFinish(String scanTaskName, String path, List<InfectedObj> objs);
		
		/**
		 * Fired when an scan object is clean.
		 * @param obj the scan object
		 * @param engineMask the scan engines that were used
		 */
		void onScanClean(ScanObj obj, int engineMask);
	}
	
	/**
	 * Interface for providing on-access scan policies and scanners.
	 */
	public interface ScanStrategy {

		/**
		 * Gets the list of scan policies for the scan task.
		 * @param scanTaskName the task name used in Realtime Scan Engine.
		 * @return scan policy list
		 */
		List<ScanPolicy> getScanPolicy(String scanTaskName);
		
		/**
		 * Gets the list of scanners for the scan task.
		 * @param scanTaskName the task name used in Realtime Scan Engine.
		 * @return scanner list
		 */
		List<ObjectScanner> getScanners(String scanTaskName);
		
	}

	/**
	 * Retrieve the scan strategy set by setScanStrategy()
	 * @return the scan strategy.
	 */
	public ScanStrategy getScanStrategy();
	
	/**
	 * Set the scan strategy of the scan engine.
	 * @param strategy the strategy to be set 
	 */
	public void setScanStrategy(ScanStrategy strategy);

	/**
	 * Fire on_access scan for given scan request
	 * @param scanTaskName the task name used in Realtime Scan Engine.
	 * @param enumerator the content to be scanned
	 */
	public void scan(String scanTaskName, ContentEnumerator enumerator);
	
	/**
	 * Cancel the scanning for the content.
	 * @param scanTaskName the task name used in Realtime Scan Engine.
	 * @param enumerator the content being scanned
	 */
	public void cancelScan(String scanTaskName, ContentEnumerator enumerator);

	/**
	 * Report the threat to Realtime Scan for process.
	 * @param threat the detected threat
	 */
	public void reportDetection(Threat threat);
	
	/**
	 * Inform Realtime Scan that the scanned object is clean.
	 * @param object the clean object
	 * @param engineMask the scan engines that were used
	 */
	public void reportClean(ScanObj object, int engineMask);

	/**
	 * Adds an observer for onScanStart, onScanDetect, onScanClean and onScanFinish events from
	 * realtime scans.
	 */
	public void registerRealtimeScanObserver(RealtimeScanObserver observer);
	
	/**
	 * Removes an observer added by registerRealtimeScanObserver so it stops receiving realtime
	 * scan events.
	 */
	public void unregisterRealtimeScanObserver(RealtimeScanObserver observer);
	
}
