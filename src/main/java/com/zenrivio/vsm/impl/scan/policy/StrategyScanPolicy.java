/*
 * A scan policy that lets a VSMScanStrategy choose, for each scanner and object, which scan
 * technology applies. When no strategy is set it behaves like DefaultScanPolicy. Otherwise, before
 * each scanner runs, the strategy's technology either skips that scanner or switches the cloud,
 * local and cave engines of an McsObjectScanner on or off. The returned count records the scanners
 * that were run, split into critical and reference. setStrategy must be called before scan for the
 * strategy to take effect.
 */
package com.zenrivio.vsm.impl.scan.policy;

import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.DefaultScanPolicy;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.sdk.vsm.scan.VSMScanStrategy;
import com.zenrivio.sdk.vsm.scan.VSMScanStrategy.TECHNOLOGY;
import com.zenrivio.vsm.impl.request.ScanRequestFactory;
import com.zenrivio.vsm.impl.scan.ScanObjConverter;

import java.util.List;

public class StrategyScanPolicy extends DefaultScanPolicy {
	private VSMScanStrategy strategy;
	/**
	 * All three default to true; scan applies them to each McsObjectScanner it runs.
	 */
	private boolean cloudEnabled = true;
	private boolean localEnabled = true;
	private boolean caveEnabled = true;
	
	public void setCaveEnabled(boolean enabled) {
		caveEnabled = enabled;
	}
	
	public void setCloudEnabled(boolean enabled) {
		cloudEnabled = enabled;
	}
	
	public void setLocalEnabled(boolean enabled) {
		localEnabled = enabled;
	}
	
	@Override
	public String getSupportedContentType() {
		return super.getSupportedContentType();
	}
	
	@Override
	public ScanPolicy.ScanCount scan(List<ObjectScanner> scanners, ScanObj scanObj) {
		// Without a strategy the three enable flags are not used.
		if (strategy == null)
			return super.scan(scanners, scanObj);
		
		ScanPolicy.ScanCount count = new ScanPolicy.ScanCount();
		// Null scanners or a null object give a count of zero in both fields.
		if (scanners == null || scanObj == null)
			return count;
		
		for (ObjectScanner scanner: scanners) {
			if (isScannerSkipped(scanner, strategy, scanObj))
				continue;
			
			// Only scanners that were not skipped are counted.
			if (scanner.isCritical()) {
				count.critical ++;
			} else {
				count.reference ++;
			}
			
			scanner.scan(scanObj);
			if (scanner instanceof McsObjectScanner) {
				final McsObjectScanner s = (McsObjectScanner) scanner;
			    s.enableCloudScanner(cloudEnabled);
			    s.enableLocalScanners(localEnabled);
			    s.enableCaveScanner(caveEnabled);
			}
		}
		
		return count;
	}
	
	/**
	 * Returns true to skip the scanner. As a side effect it reconfigures the engines of an
	 * McsObjectScanner, and for CLOUD or CAVE it does this even when the scanner is then skipped.
	 * A technology that matches no branch runs the scanner unchanged.
	 */
	private boolean isScannerSkipped(final ObjectScanner scanner, final VSMScanStrategy strategy, final ScanObj scanObj) {
		boolean skipped = false;
		TECHNOLOGY technology = strategy.getTechnology(ScanObjConverter.toVSMScanObj(scanObj));
		
		if (TECHNOLOGY.ALL == technology) {
			if (scanner == null)
				skipped = true;
			if (scanner instanceof McsObjectScanner) {
				final McsObjectScanner s = (McsObjectScanner) scanner;
				s.enableCloudScanner(true);
				s.enableLocalScanners(true);
				applyCaveSettings(s, true);
			}
		} else if (TECHNOLOGY.NONE == technology) {
			skipped = true;
		} else if (TECHNOLOGY.CLOUD == technology || TECHNOLOGY.CAVE == technology) {
			if (scanner instanceof McsObjectScanner) {
				final McsObjectScanner s = (McsObjectScanner) scanner;
				s.enableCloudScanner(TECHNOLOGY.CLOUD == technology);
				applyCaveSettings(s, TECHNOLOGY.CAVE == technology);
				s.enableLocalScanners(false);
			}
			if (scanObj.getContentType().equals(ContentType.FILE.getTypeString()))
	        	skipped = !ScanRequestFactory.isApkFile(scanObj.getURI());
			else skipped = !scanObj.getContentType().equals(ContentType.APP.getTypeString());
		} else if (TECHNOLOGY.SIGNATURE == technology) {
			// Signature scanning runs only on McsObjectScanner, with local engines alone.
			skipped = !(scanner instanceof McsObjectScanner);
			if (!skipped) {
				McsObjectScanner s = (McsObjectScanner)scanner;
				s.enableCloudScanner(false);
				applyCaveSettings(s, false);
				s.enableLocalScanners(true);
			}
		}
		
		if (Tracer.isLoggable("VSMDefaultScanPolicy", Log.DEBUG)) {
			Tracer.d("VSMDefaultScanPolicy", "Content : " + scanObj.getID());
			Tracer.d("VSMDefaultScanPolicy", "Apply " + scanner + "? " + !skipped);
		}
		return skipped;
	}
	
	public void setStrategy(VSMScanStrategy strategy) {
		this.strategy = strategy;
	}
	
	/**
	 * Every cave toggle in isScannerSkipped goes through this hook, so a subclass can override it
	 * to change cave handling.
	 */
	protected void applyCaveSettings(final McsObjectScanner scanner, final boolean enabled) {
		scanner.enableCaveScanner(enabled);
	}
}
