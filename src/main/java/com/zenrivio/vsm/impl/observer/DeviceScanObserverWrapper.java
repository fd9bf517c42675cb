/*
 * Adapts scan-engine listener callbacks so that an SDK ScanObserver and a DeviceScanState both
 * follow one device scan. The state is only connected once setScanTask has been called with a
 * task, and until then every state update is skipped. Both the observer and the state are
 * null-checked, so either may be absent. Each per-object callback marks the state in progress and
 * forwards the object through ScanResults. The two end callbacks set a final status, clear the
 * scanner and then call the observer's onCompleted twice, first with the status and then with the
 * results.
 */
package com.zenrivio.vsm.impl.observer;

import android.util.Log;

import app.manager.ScanEngine.ScanListener;
import app.manager.ScanEngine.ScanTask2;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.sdk.vsm.ScanObserver;
import com.zenrivio.vsm.impl.realtime.ScanResults;

import java.util.List;

public class DeviceScanObserverWrapper implements ScanListener {
	private final ScanObserver observer ;
	/**
	 * Kept so that onScanCompleted can read the final progress from the task's scanner.
	 */
	private DeviceScanTask     scanTask ;
	/**
	 * Derived from scanTask.getState() in setScanTask; calling setScanTask(null) clears scanTask
	 * but leaves any earlier state in place.
	 */
	private DeviceScanState    scanState ;

	public DeviceScanObserverWrapper(ScanObserver observer) {
		this.observer = observer ;
	}

	public void setScanTask(DeviceScanTask scanTask) {
		this.scanTask = scanTask ;
		if( scanTask != null ) {
			this.scanState = (DeviceScanState) scanTask.getState() ;
		}
	}

	@Override
	public void onScanStarted(ScanTask2 task) {
		if (Tracer.isLoggable("DeviceScanObsWrapper", Log.DEBUG)) {
			Tracer.d("DeviceScanObsWrapper", "Scan Started");
		}
        if( this.scanState != null ) {
            this.scanState.setStatus(1) ;
        }

        if( this.observer != null ) {
            this.observer.onStarted();
        }
    }

	@Override
    public void onScanStopped(ScanTask2 task) {
		if (Tracer.isLoggable("DeviceScanObsWrapper", Log.DEBUG)) {
			Tracer.d("DeviceScanObsWrapper", "Scan Failed");
		}
        // Status 5 is also what onScanCompleted reports for any outcome other than 4 or 6.
        if( this.scanState != null ) {
            this.scanState.setStatus(5);
            this.scanState.clearScanner() ;
        }

        if( this.observer != null ) {
            // The status overload goes first and the result-list overload second; a stopped scan
            // passes null instead of a result list.
            this.observer.onCompleted(5);
            this.observer.onCompleted(null);
        }
    }

	@Override
    public void onScanCompleted(ScanTask2 task, int scanStatus,
            List<InfectedObj> infectedObjs) {
        // Only 4 and 6 pass through unchanged, and every other value becomes 5: 2 gives 5, 6 stays
        // 6, and 3 or 0 also give 5.
        if( scanStatus == 4) {
            scanStatus = 4 ;
        } else if(scanStatus == 2) {
    		scanStatus = 5 ;
    } else if (scanStatus != 6) {
        scanStatus = 5 ;
    }
	if (Tracer.isLoggable("DeviceScanObsWrapper", Log.DEBUG)) {
		Tracer.d("DeviceScanObsWrapper", "Scan Finished scanStatus:" + scanStatus);
	}
      if( this.scanState != null ) {
            if( scanTask != null ) {
                // Progress is copied from the task's scanner before clearScanner runs, so the
                // state keeps a final report next to its status.
                this.scanState.setProgressReport(scanTask.getScanner().getProgress()) ;
            }
            this.scanState.setStatus(scanStatus);
            this.scanState.clearScanner() ;
        }

        if( observer != null ) {
            this.observer.onCompleted(scanStatus);
            // Same order as onScanStopped, but here the engine's infected list is converted into
            // SDK results first.
            this.observer.onCompleted(ScanResults.convertInfectedList(infectedObjs));
        }
    }

	@Override
    public void onInfectedObject(ScanTask2 task, InfectedObj infectedObj) {
        if( this.scanState != null ) {
            // Any per-object callback, whether threat, error or clean, counts as activity for the
            // scan state.
            this.scanState.markInProgress() ;
        }

		if (Tracer.isLoggable("DeviceScanObsWrapper", Log.DEBUG)) {
			Tracer.d("DeviceScanObsWrapper", "Scan threat detected");
		}
        if( this.observer != null ) {
            ScanResults.reportInfectedObj(infectedObj, this.observer) ;
        }
    }

	@Override
    public void onObjectError(ScanTask2 task, ScanObj scanObj, int errorCode) {
		if (Tracer.isLoggable("DeviceScanObsWrapper", Log.DEBUG)) {
			Tracer.d("DeviceScanObsWrapper", "Scan clean :" + scanObj);
		}
        if( this.scanState != null ) {
            this.scanState.markInProgress() ;
        }

        if( this.observer != null ) {
			// Objects that hit an error are forwarded through the same reportScanObj path as
			// objects scanned normally.
			ScanResults.reportScanObj(scanObj, this.observer);
        }
    }

	@Override
    public void onObjectScanned(ScanTask2 task, ScanObj scannedObj) {
        if( this.scanState != null ) {
            this.scanState.markInProgress() ;
        }

        if( this.observer != null ) {
            ScanResults.reportScanObj(scannedObj, this.observer);
        }
    }

}
