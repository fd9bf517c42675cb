/*
 * Scans newly installed apps and clears threat records for removed ones. The constructor registers
 * with PackageBroadcastReceiver, and onReceive gets the package name from the intent data via
 * BluetoothDeviceStore.parse. An added package, while enabled, goes to scanPackage, which hands a
 * one-package enumerator to the realtime manager under the type "OasScanApp". A removed package is
 * reported clean to ThreatMgr whether or not this scanner is enabled.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.vsm.core.util.BluetoothDeviceStore;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

public class OasPackageScan extends OasScanBase implements PackageBroadcastReceiver.Listener {
	/**
	 * Separate from the base class's mEnabled; only the package-added branch reads it.
	 */
	private boolean enabled = false;
	
	public static final String VSM_ACTION_RESCAN_PUP = "com.zenrivio.vsm.rescanpup";

	public OasPackageScan(Context context, RealtimeScanMgr oasMgr) {
		super(context, oasMgr);
		PackageBroadcastReceiver.register(this);
	}

	private void scanPackage(String packageName) {
		// Packages for which BluetoothDeviceStore.find returns null are not scanned.
		if(BluetoothDeviceStore.find(mContext,packageName)==null){
			return;
		}
		ApplicationEnumerator enumerator = new PackageAppEnumerator(mContext, packageName) ;
		// The urgency is set before handing the enumerator to mOasMgr.
		enumerator.setUrgency(200);
		mOasMgr.scan(getType(), enumerator);
	}

	@Override
	public void destroy() {
		disable();
		// Disable before unregistering so late package-added events queue no scan.
		PackageBroadcastReceiver.unregister(this);
	}

	@Override
	public void disable() {
		synchronized(this) {
			enabled = false;
			Tracer.d("OasPackageScan", "PackageScan OAS disabled");
		}
	}

	@Override
	public void enable() {
		synchronized(this) {
			if (!enabled) {
				enabled = true;
				Tracer.d("OasPackageScan", "PackageScan OAS enabled");
			}
		}
	}
	
	@Override
	public String getType() {
		return "OasScanApp";
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	 	if (null != intent)
		{
		  	String action = intent.getAction();
		  	String packageName = BluetoothDeviceStore.parse(intent.getDataString());
		  	
		  	// Both the action and the parsed package name are required; an intent missing either
		  	// is ignored.
		  	if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(action)) return;
		  	
			if (Tracer.isLoggable("OasPackageScan", Log.DEBUG))
				Tracer.d("OasPackageScan", "onReceive: action: " + action+", pkgName: "+packageName);
			
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (enabled) {
					scanPackage(packageName);
				}
			}
			else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// Whether or not the removal is part of a replace, the app's object URI is
				// reported clean with Integer.MAX_VALUE.
				boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				VirusScanMgr virusScanMgr = VirusScanMgr.getInstance(context);
				ThreatMgr threatMgr =(ThreatMgr)virusScanMgr.getVsmMgr("sdk:ThreatMgr");
				if(null!=threatMgr)
				{
					if(replace){
						threatMgr.reportClean(Threat.buildObjUri(ContentType.APP.getTypeString(), packageName),Integer.MAX_VALUE);
					}else{
						threatMgr.reportClean(Threat.buildObjUri(ContentType.APP.getTypeString(), packageName),Integer.MAX_VALUE);
					}
				}
			}
		}
	}

	/**
	 * Enumerates only the given package and reports the package name as its enumerator name.
	 */
	private static class PackageAppEnumerator extends ApplicationEnumerator {
		private String packageName = null;
		
		public PackageAppEnumerator(Context context, String packageName) {
			super(context, packageName);
			this.packageName = packageName;
		}

		@Override
		public String getEnumeratorName() {
			return packageName;
		}
		
	}
}
