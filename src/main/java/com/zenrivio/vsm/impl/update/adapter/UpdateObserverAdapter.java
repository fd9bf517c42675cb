/*
 * Bridges update-manager callbacks to an SDK update observer, converting each engine type into its
 * SDK counterpart before forwarding it. Start and progress calls go to onStart, onProgress or
 * reportUpdateStatus, while finish and cancel both end in onCompleted, with cancel passing a null
 * result. Scanner status codes from per-scanner progress and from final results go through the
 * same code-to-enum mapping. The only state is the observer given at construction, and no callback
 * forwards anything when it is null.
 */
package com.zenrivio.vsm.impl.update.adapter;

import android.util.Log;

import app.manager.UpdateManager.UpdateCallback;
import app.manager.UpdateManager.UpdateState2;
import app.manager.UpdateManager.UpdateTask2;

import com.zenrivio.debug.Tracer;
import com.zenrivio.mcs.McsUpdate.Result;
import com.zenrivio.mcs.McsUpdate.ScannerResult;
import com.zenrivio.mcs.McsUpdate.Status;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateObserver;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateResult;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateScannerResult;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateScannerStatus;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateState;

import org.json.JSONException;

public class UpdateObserverAdapter implements UpdateCallback {
	private final static String TAG = "McsUpObserverAdapter";
	/**
	 * Fixed for the adapter's lifetime and may be null, in which case the callbacks forward
	 * nothing.
	 */
	private final VSMUpdateObserver observer;

	public UpdateObserverAdapter(VSMUpdateObserver observer) {
		this.observer = observer;
	}

	/**
	 * Copies the sizes and scanner ID field by field, then turns the numeric status code into the
	 * SDK enum through toUpdateStatus.
	 */
	private VSMUpdateScannerStatus toScannerStatus(Status aStatus) {
		VSMUpdateScannerStatus status = new VSMUpdateScannerStatus();
		status.mDownloadedSize = aStatus.getCurrentSize();
		status.mScannerID = aStatus.getScannerID();
		status.mTotalSize = aStatus.getTotalSize();
		status.mUpdateStatus = toUpdateStatus(aStatus.getUpdateStatus());
		return status;
	}

	/**
	 * Builds a new UpdateStateAdapter around the task on each call, so the observer gets a wrapper
	 * rather than the task itself.
	 */
	private VSMUpdateState toUpdateState(UpdateTask2 aState) {
		return new UpdateStateAdapter(aState);
	}

	/**
	 * Converts both the task and the result. A null or empty result reaches the observer as a null
	 * VSMUpdateResult.
	 */
	@Override
	public void onUpdateFinished(UpdateTask2 task, Result result) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "onFinish called for:" + observer);
		}
		VSMUpdateObserver vsmObserver = observer;

		if (null != vsmObserver) {
			vsmObserver.onCompleted(toUpdateState(task), toUpdateResult(result));
		}
	}

	/**
	 * Reports cancellation through the same onCompleted call as a finish. Only the null result
	 * marks it, and a finished update with no scanner results produces that as well.
	 */
	@Override
	public void onUpdateCancelled(UpdateTask2 task) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "onCancel called for:" + observer);
		}
		VSMUpdateObserver vsmObserver = observer;

		if (null != vsmObserver) {
			vsmObserver.onCompleted(toUpdateState(task), null);
		}
	}

	// Maps the engine's scanner update status codes to the SDK status
	private VSMUpdateScannerStatus.UPDATE_STATUS toUpdateStatus(int status) {
		// This starting null never survives, since every branch, default included, assigns a
		// value.
		VSMUpdateScannerStatus.UPDATE_STATUS updateStatusResult = null;
		switch (status) {
		case -1:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.FAILED_IN_CATALOGDL;
			break;
		case -3:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.FAILED_IN_DATDL;
			break;
		case -2:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.FAILED_IN_PARSE;
			break;
		case -4:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.FAILED_IN_APPLY;
			break;
		case 6:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.PHASE_APPLY;
			break;
		case 3:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.PHASE_CATALOGDL;
			break;
		case 5:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.PHASE_DATDL;
			break;
		case 4:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.PHASE_PARSE;
			break;
		case 2:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.SKIPPED;
			break;
		case 1:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.NOTPERFORMED;
			break;
		// Any code not listed lands here, so 0, 7 or an unlisted negative such as -5 all report
		// COMPLETED, while -3 maps to FAILED_IN_DATDL.
		default:
			updateStatusResult = VSMUpdateScannerStatus.UPDATE_STATUS.COMPLETED;
			break;
		}
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "getVSMUpdateStatus for:" + observer
					+ ", from up status:" + status + ", to:"
					+ updateStatusResult);
		}
		return updateStatusResult;
	}

	/**
	 * The task's state decides which observer method fires, and the progress value from
	 * task.getProgress() is passed on unchanged.
	 */
	@Override
	public void onUpdateStarted(UpdateTask2 task) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "onStart called for:" + observer);
		}
		VSMUpdateObserver vsmObserver = observer;

		if (null != vsmObserver) {
			// The update manager also reports download progress through this callback; only the
			// call made while connecting is the start.
			if (task.getState() == UpdateState2.Connecting) {
				vsmObserver.onStart();
			} else {
				vsmObserver.onProgress(task.getProgress());
			}
		}
	}

	/**
	 * Per-scanner progress goes to reportUpdateStatus, not onProgress, which only onUpdateStarted
	 * calls.
	 */
	@Override
	public void onUpdateProgress(Status aStatus) throws JSONException {
		if (null != observer) {
			observer.reportUpdateStatus(toScannerStatus(aStatus));
		}
	}

	/**
	 * Returns null when there is nothing to report, otherwise one SDK result for each scanner
	 * result.
	 */
	private VSMUpdateResult toUpdateResult(Result aResult) {
		if (aResult == null || aResult.getScannerResults() == null
				|| aResult.getScannerResults().length == 0) {
			if (Tracer.isLoggable(TAG, Log.INFO)) {
				Tracer.i(TAG,
						"getVSMUpdateResult aResult null or empty for:"
								+ observer);
			}
			return null;
		}
		ScannerResult[] results = aResult.getScannerResults();
		// Sized to the scanner result count and filled in the same order, with i tracking the
		// position, so three engine results give a three-element array.
		VSMUpdateScannerResult[] updateResults = new VSMUpdateScannerResult[aResult
				.getScannerResults().length];
		int i = 0;
		for (ScannerResult scannerResult : results) {
			VSMUpdateScannerResult updateResult = new VSMUpdateScannerResult();
			updateResult.mDownloadedSize = scannerResult.getDownloadedSize();
			updateResult.mError = scannerResult.getError();
			updateResult.mNewVer = scannerResult.getNewVer();
			updateResult.mOldVer = scannerResult.getOldVer();
			updateResult.mRetryCount = scannerResult.getRetryCount();
			updateResult.mScannerID = scannerResult.getScannerID();
			updateResult.mStartSize = scannerResult.getStartSize();
			updateResult.mTime = scannerResult.getTime();
			updateResult.mTotalSize = scannerResult.getTotalSize();
			// Uses the same mapping as progress updates, so a final status of 2 reads as SKIPPED
			// here too.
			updateResult.mUpdateStatus = toUpdateStatus(scannerResult
					.getUpdateStatus());

			updateResults[i++] = updateResult;
		}
		return new VSMUpdateManager.VSMUpdateResult(updateResults);
	}
}
