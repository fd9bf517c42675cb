/*
 * Exposes one engine scan as an SDK ScanTask. The constructor builds a DeviceScanState around the
 * same scanner, so getState and the observer wrapper share one status, and cancel forwards to that
 * scanner.
 */
package com.zenrivio.vsm.impl.observer;

import app.manager.ScanEngine.ScanTask2;

import com.zenrivio.sdk.vsm.ScanState;
import com.zenrivio.sdk.vsm.ScanTask;

public class DeviceScanTask implements ScanTask {
	private DeviceScanState state ;
	private ScanTask2 scanner ;
	
	public DeviceScanTask(ScanTask2 scanner) {
		this.scanner = scanner ;
		this.state = new DeviceScanState(scanner) ;
	}
	
	public ScanTask2 getScanner() {
		return this.scanner;
	}
	
	@Override
	public void cancel() {
		// Cancel does nothing once the status is 5 or 6, or when there is no scanner. Otherwise
		// the status becomes 3 before the scanner is told to stop; any later setStatus, such as
		// the one in onScanCompleted, replaces it.
		if( this.state.getStatus() != 5 &&
			this.state.getStatus() != 6 ) {
			if( this.scanner != null ) {
				this.state.setStatus(3) ;
				this.scanner.cancel() ;
			}
		}
	}

	@Override
	public ScanState getState() {
		return this.state ;
	}

}
