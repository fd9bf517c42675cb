package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Main Access Point for Device Scan Service, can be used to start one time scan launched by user through UI.
 *
 */
public interface DeviceScanMgr {
	
	/**
	 * Device scan observer
	 */
	public interface DeviceScanMgrObserver {

		/**
		 * Event fired when DeviceScanTask is started
		 * @param task the task that is started
		 */
		public void onStart(DeviceScanTask task);

		/**
		 * Event fired when DeviceScanTask is failed due to internal error
		 * @param task the task that is failed
		 */
		public void onFail(DeviceScanTask task);

		/**
		 * Event fired when an threat is found
		 * @param task the task running
		 * @param obj the infected scan object
		 */
		public void onThreatDetected(DeviceScanTask task, InfectedObj obj);

		/**
		 * Event fired when an file is safe
		 * @param task the task running
		 * @param obj the clean scan object
		 * @param engineMask the scan engines that were used
		 */
		public void onClean(DeviceScanTask task, ScanObj obj, int engineMask);

		/**
		 * Event fired upon scan task is complete
		 * @param task the completed task
		 * @param totalScannedObjs total count of scanned objects
		 * @param infectedObjs the list of infected objects
		 */
		public void onFinish(DeviceScanTask task, int totalScannedObjs, List<InfectedObj> infectedObjs);

	}

	/**
	 * Device scan task definition
	 */
	public interface DeviceScanTask {

		/**
		 * Get the request that used to create this DeviceScanTask.
		 * @return the request
		 */
		public DeviceScanRequest getRequest();

		/**
		 * Cancel this task - scan can be interrupted as soon as possible.
		 */
		public void cancel();

		/**
		 * Retrieves the progress report of current scan task
		 * @return ProgressReport
		 */
		public ProgressReport getProgressReport();
	}

	/**
	 * Device scan request holding the policies, scanners and contents of a scan
	 */
	public static class DeviceScanRequest {
		/**
		 * The list references are final but the contents are not: scanner and content lists are
		 * always fresh LinkedList copies, while a null policy list becomes the immutable
		 * Collections.emptyList(), whose add() throws UnsupportedOperationException.
		 */
		public final List<ScanPolicy> policyList;
		public final List<ObjectScanner> scannerList;
		public final List<ContentEnumerator> contentList;
		
		/**
		 * Scanners and contents are required and policies are optional. Each list is copied, so
		 * later changes to the caller's lists do not reach the request. The copy is shallow, so
		 * the scanner, policy and enumerator objects stay shared with the caller.
		 */
		public DeviceScanRequest(List<ScanPolicy> policyList, List<ObjectScanner> scannerList, List<ContentEnumerator> contentList) {
			// Only null is rejected here. Empty scanner or content lists pass and produce a
			// request with nothing to scan.
			if(null == scannerList || null == contentList) {
				throw new IllegalArgumentException("type, scanners and contents can not be null.");
			}
			// A null policy list is accepted and turned into an empty list, so readers of
			// policyList never see null.
			if(null != policyList) {
				this.policyList = new LinkedList<ScanPolicy>(policyList);
			} else {
				this.policyList = Collections.emptyList();
			}
			// The copies are made only after the null check, so an invalid request fails before
			// any list is copied.
			this.scannerList = new LinkedList<ObjectScanner>(scannerList);
			this.contentList = new LinkedList<ContentEnumerator>(contentList);
		}
	}
	
	/**
	 * Device scan task filter
	 */
	public interface DeviceScanTaskFilter {
		
		/**
		 * Returns whether a task should be filtered by this filter
		 * @param task the task to be filtered
		 * @param running whether this task is running or not
		 * @return true if the task should be filtered, otherwise false.
		 */
		public boolean matches(DeviceScanTask task, boolean running);
		
	}

	/**
	 * Request to start a on device scan
	 * @param request request to start a on device scan
	 * @param observer Call back for the user to monitor the task status. if the task is started, the onStart API will be called.
	 * @return DeviceScanTask can be used to query the status of the task
	 */
	public DeviceScanTask startDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer);

	/**
	 * Request to queue a on device scan. 
	 * If it can start right away, the onStart() API in DeviceScanMgrObserver will be called.
	 * User can query the progress with getProgressReport().
	 * @param request Device scan request bean.
	 * @param observer Call back for the user to monitor the task status. if the task is started, the onStart API will be called.
	 * @return DeviceScanTask can be used to query the status of the task.
	 */
	public DeviceScanTask queueDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer);

	/**
	 * Retrieve the active scan tasks
	 * @param filter the filter to select tasks
	 * @return Collection of active scan tasks or empty if there's no running scan task.
	 */
	public Collection<DeviceScanTask> getRunningScan(DeviceScanTaskFilter filter);

	/**
	 * Cancel some of the scanning task as specified by the filter.
	 * @param filter the filter to select tasks which would be cancelled.
	 * @param pendingOnly If it is true, cancel pending scan tasks only
	 */
	public void cancelDeviceScan(DeviceScanTaskFilter filter, boolean pendingOnly);

	/**
	 * Register an observer for device scan manager.
	 * @param observer observer to be registered
	 */
	public void registerDeviceScanMgrObserver(DeviceScanMgrObserver observer);

	/**
	 * UnRegister an observer for device scan manager.
	 * @param observer observer to be unRegistered
	 */
	public void unregisterDeviceScanMgrObserver(DeviceScanMgrObserver observer);

	/**
	 * Indicates whether the scan mgr is idle.
	 * @return true if idle or else false.
	 */
	public boolean isIdle();
	
	/**
	 * Sets concurrent task threshold for simultaneous on-demand scan tasks.
	 * @param concurrentLimit the maximum number of simultaneous tasks.
	 */
	public void setConcurrentLimit(int concurrentLimit);

}
