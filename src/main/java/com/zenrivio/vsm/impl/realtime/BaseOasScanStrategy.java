/*
 * Builds the scanner list for real-time scans: each request gets one new McsObjectScanner set up
 * from three flags held by the instance. The constructor turns all three flags on and keeps the
 * application context, and only the cave flag has a setter here. getScanners enables local
 * scanners, enables the cloud scanner only for the "OasScanApp" scan name, and then passes the
 * scanner to configureCaveScanner, which reads stored preferences only when the cave flag is on.
 */
package com.zenrivio.vsm.impl.realtime;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.vsm.impl.PreferenceHelper;
import app.manager.ScanController;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseOasScanStrategy implements ScanController.ScannerRegistry {
	public BaseOasScanStrategy(final Context context) {
		this.context = context.getApplicationContext();
		cloudEnabled = true;
		localScannersEnabled = true;
		caveEnabled = true;
	}
	
	public void setCaveEnabled(boolean enabled) {
		this.caveEnabled = enabled;
	}

	protected final Context context;

	public boolean isCloudEnabled() {
		return cloudEnabled;
	}

    public boolean isLocalScannersEnabled() {
        return localScannersEnabled;
    }

    /**
     * The cave flag is pushed to the scanner in both states, but the preferences are read only
     * when it is on; each boolean preference becomes 1 or 0, and a missing "vsm.ca.lupopt" value
     * is passed as -1.
     */
    private void configureCaveScanner(final McsObjectScanner mcs) {
        mcs.enableCaveScanner(isCaveEnabled());
		if (isCaveEnabled()) {
			final PreferenceHelper pref = PreferenceHelper.getInstance(context);
			
			final int forceMode = pref.getBoolean("vsm.ca.force.use", false) ? 1 : 0;
			final int allowMode = pref.getBoolean("vsm.ca.can.use", false) ? 1 : 0;
			final int lupCacheValue = pref.getInt("vsm.ca.lupopt", -1);
			mcs.setCaveProperties(forceMode, allowMode, lupCacheValue);
		}
    }
	
	public boolean isCaveEnabled() {
		return caveEnabled;
	}

	@Override
	public List<ObjectScanner> getScanners(String scanName) {
		final List<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
		
		final McsObjectScanner mcs = new McsObjectScanner(context);
		// mcs enabled local scanners
		mcs.enableLocalScanners(isLocalScannersEnabled());
        mcs.setScanType(2);

		if(isCloudScanSupported()){
			// scanName is checked for null before equals is called; any other name, including
			// null, leaves the cloud scanner untouched on the new scanner.
			if(scanName!=null&&scanName.equals("OasScanApp")){
				if (Tracer.isLoggable(LOG_TAG, Log.DEBUG)) {
					Tracer.d(LOG_TAG, "Enable cloud scanner.");
				}
				mcs.enableCloudScanner(isCloudEnabled());
			}
		}
		
		configureCaveScanner(mcs);
		scanners.add(mcs);
		return scanners;
	}
	
	private boolean isCloudScanSupported(){
		return true;
	}

	private boolean cloudEnabled;
	private boolean localScannersEnabled;
	private boolean caveEnabled;

	private final static String LOG_TAG = "BaseOasScanStrategy";
}
