/*
 * Holds the status and progress of one device scan for SDK callers. The status lives in an
 * AtomicInteger, so a write from an engine callback is seen by callers on other threads. Every
 * progress getter goes through getCurrentReport. That method asks the live scanner while one is
 * attached, and otherwise returns the report stored by setProgressReport.
 * DeviceScanObserverWrapper stores that report just before it calls clearScanner at the end of a
 * scan. When there is no report, the getters return 0 or null.
 */
package com.zenrivio.vsm.impl.observer;

import android.text.TextUtils;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.sdk.vsm.ScanState;
import com.zenrivio.sdk.vsm.content.ScanApplication;
import com.zenrivio.sdk.vsm.content.ScanSource;
import com.zenrivio.vsm.impl.ScanItemInfo;

import app.manager.ScanEngine.ScanTask2;

import java.util.concurrent.atomic.AtomicInteger;

public class DeviceScanState implements ScanState {
	private AtomicInteger status ;
	private ProgressReport progressReport ;
	private ScanTask2 scanner ;
	
	
	public DeviceScanState(ScanTask2 scanner) {
		status = new AtomicInteger(0) ;
		this.scanner = scanner ;
	}
	
	public void setStatus(int status) {
		this.status.set(status);
	}
	
	void setProgressReport(ProgressReport report) {
		this.progressReport = report ;
	}

	void clearScanner() {
		this.scanner = null ;
	}

	void markInProgress() {
		if( this.status.get() == 0 ) {
			setStatus(1) ;
		}
	}

	@Override
	public long getElapsedTime() {
		long time = 0;
		ProgressReport report = getCurrentReport();
		if (report != null) {
			// An elapsedTime of Long.MAX_VALUE is reported as 0, the same as having no report.
			if (report.elapsedTime!=Long.MAX_VALUE) {
				time = report.elapsedTime;
			}
		}
		return time;
	}

	@Override
	public long getItemsScanned() {
		ProgressReport report = getCurrentReport() ;
		return report != null ? report.itemsScanned : 0 ;
	}

	@Override
	public float getProgress() {
		ProgressReport report = getCurrentReport() ;
		if( report != null ) {
			/* NaN is reported as no progress */
			if( Float.isNaN(report.percent) ) {
				return 0.0F ;
			}
			/* Progress is capped at 1 */
			if( report.percent > 1 ) {
				return 1 ;
			}
			return report.percent ;
		}
		return 0 ;
	}

	@Override
	public ScanSource getScanningItem() {
		ProgressReport report = getCurrentReport() ;
		if( report != null ) {
			String contentType     = report.contentTypeScanning ;
			String item            = report.itemScanning ;
			String subItem         = report.subItemScanning ;
			
			// App content is identified by its package name. Other content is identified by item
			// and sub-item when the sub-item is non-empty, and otherwise by content type and item
			// alone.
			if( ContentType.APP.getTypeString().equals(contentType) ) {
				return new ScanApplication(report.itemScanningPkgName) ;
			} else
			if( !TextUtils.isEmpty(subItem) ) {
				return new SubItemScanSource(item, subItem) ;
			} else {
				return ScanItemInfo.createScanSource(contentType, item) ;
			}
		}
		return null ;
	}

	@Override
	public int getStatus() {
		return this.status.get() ;
	}

	@Override
	public long getSubItemsScanned() {
		ProgressReport report = getCurrentReport() ;
		return report != null ? report.subItemsScanned : 0 ;
	}
	
	private ProgressReport getCurrentReport() {
		if( this.scanner != null ) {
			return scanner.getProgress();
		}
		return this.progressReport ;
	}
}
