/*
 * Watches storage broadcasts and queues a device scan of a storage root when it becomes available,
 * cancelling that scan when the storage goes away. The constructor gets the DeviceScanMgr,
 * registers with SdcardBroadcastReceiver and seeds mountedHashes with the current storage paths.
 * onReceive then sends mount and scanner-started events through validation into addMounted plus
 * sendScanRequest. It sends unmount, bad-removal and eject events to removeMounted plus
 * cancelScanRequest. scanRequests links each path to its queued request so a later cancel can find
 * it, and destroy disables, clears the set and unregisters.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.utils.DiscoveryStore;
import com.zenrivio.utils.StorageUtils;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.receiver.SdcardBroadcastReceiver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class OasOnInsertScan extends OasScanBase implements SdcardBroadcastReceiver.Listener {
	/**
	 * Fetched once here and used only for cancelling; sendScanRequest looks the manager up again
	 * on each call.
	 */
	private DeviceScanMgr deviceScanMgr = null;
	/**
	 * Holds path hash codes, not paths; a root in this set is not scanned again until it is
	 * removed.
	 */
	private final Set<Integer> mountedHashes = new HashSet<Integer>();
	/**
	 * Path to the last request queued for it; a new request for the same path overwrites the
	 * entry, and cancelling does not remove it.
	 */
	private Map<String, DeviceScanMgr.DeviceScanRequest> scanRequests = new HashMap<String, DeviceScanMgr.DeviceScanRequest>(); 
	final String filePrefix = "file://" ;
	public static final String TAG = "OasOnInsertScan";

	public OasOnInsertScan(Context context, RealtimeScanMgr oasMgr) {
		super(context, oasMgr);
		this.deviceScanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
		SdcardBroadcastReceiver.register(this);
		
		// Init the "already mounted" list.
		String[] sdCrds = StorageUtils.getStoragePaths(mContext);
		if (null != sdCrds) {
			for (String path : sdCrds) {
				if (Tracer.isLoggable(TAG, Log.DEBUG))
					Tracer.d(TAG, path +" added to mounted list.");
				mountedHashes.add(path.hashCode());
			}
		}
	}
	
	private boolean isMounted(String path)
	{
		return mountedHashes.contains(path.hashCode());
	}
	
	private void removeMounted(String path)
	{
		if (Tracer.isLoggable(TAG, Log.DEBUG))
			Tracer.d(TAG, path +" removed from mounted" );
		mountedHashes.remove(path.hashCode());
		return ;
	}
	
	private void addMounted(String path)
	{
		if (Tracer.isLoggable(TAG, Log.DEBUG))
			Tracer.d(TAG, path +" added to mounted" );
		mountedHashes.add(path.hashCode());
		return;
	}
	
	private void sendScanRequest(String path){
		if( Tracer.isLoggable(TAG, Log.DEBUG))
			Tracer.d(TAG, "-----------sendScanRequest: "+ path);
		DeviceScanMgr vsmScanner = (DeviceScanMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
		if(null != vsmScanner)
		{
			LinkedList<ContentEnumerator> enmeratorList = new LinkedList<ContentEnumerator>();
			enmeratorList.add(new FileEnumerator(mContext, path));
			LinkedList<ObjectScanner> objScannerList = new LinkedList<ObjectScanner>();
			objScannerList.add( new McsObjectScanner(mContext));
			// One file enumerator rooted at the path and one McsObjectScanner, no policies, not a
			// full scan, tagged with this class's scan type.
			VsmScanRequest reuest = new VsmScanRequest(getType(), null, objScannerList, enmeratorList, false);
			vsmScanner.queueDeviceScan( reuest , null);
			// Kept so cancelScanRequest can find the request by the same path string.
			scanRequests.put(path, reuest);
			scanRequests.put(path, reuest);
		}
	}
	
	private void cancelScanRequest(String path)
	{
		if ( Tracer.isLoggable(TAG, Log.DEBUG))
			Tracer.d(TAG, "-----------Request to CANCEL scan: " + path);
		// Does nothing if no request was queued for this path or the manager was unavailable at
		// construction.
		DeviceScanMgr.DeviceScanRequest req = scanRequests.get(path);
		if(null != req && null != deviceScanMgr)
		{
			deviceScanMgr.cancelDeviceScan( new LongListToken(this, req), true);
		}
	}

	@Override
	public void destroy() {
		// Disabling first makes onReceive, which checks mEnabled, ignore any broadcasts that
		// arrive before unregistering.
		disable();
		mountedHashes.clear();
		SdcardBroadcastReceiver.unregister(this);
	}

	@Override
	public void disable() {
		synchronized(this) {
			Tracer.d(TAG, "On-insert scan OAS disabled");
			mEnabled = false;
		}
	}

	@Override
	public void enable() {
		synchronized(this) {
			Tracer.d(TAG, "On-insert scan OAS enabled");
			mEnabled = true;
		}
	}

	@Override
	public String getType() {
		return "OasScanInsertion";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// elapsedRealtime counts milliseconds since boot, so every event in the first two minutes
		// is dropped, as is every event while disabled.
		if (!mEnabled || SystemClock.elapsedRealtime() < 120000L) {
			Tracer.d(TAG, "onReceive but On-insert scan OAS disabled, or it's trigger by boot.");
			return ;
		}
      if (null != intent) 
      {
    	  	String action = intent.getAction();
    	  	if (null == action) return ;
    	  	
    	  	String strPath = intent.getDataString();
    	  	if (null != strPath) {
	    	  	strPath = strPath.substring(filePrefix.length());
	    	  	if (null == strPath) return;
    	  	}
    	  	
			if (Tracer.isLoggable(TAG, Log.DEBUG))
				Tracer.d(TAG, "action: " + action+" strPath: "+strPath);
			
    	  	// Only a scanner-started event goes through the checks below; a plain mount event goes
    	  	// straight to the mounted-set check.
    	  	if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
    	  	{
	  	  		if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
	  	  		{
	  	  			DiscoveryStore pathObj = new DiscoveryStore(strPath);
	  	  			// A path that is missing or unreadable is handled like a removal: it is
	  	  			// forgotten and its scan is cancelled.
	  	  			if (pathObj == null || !pathObj.exists() || !pathObj.canRead()) {
	  	  				if (Tracer.isLoggable(TAG, Log.DEBUG))
								Tracer.d(TAG, strPath +" not accessable, remove from mounted list.");
	  	  				removeMounted(strPath);
	  	  				cancelScanRequest(strPath);
	  	  				return ;
	  	  			}
	  	  			if (!pathObj.isDirectory()) {
						Tracer.d(TAG, "ACTION_MEDIA_SCANNER_STARTED: not a directory return.");
						return;
					}
	  	  			
	  	  			// if this is a valid MOUNT POINT.
	  	  			boolean matched = false;
	  	  			// Only an exact match with a storage root counts, so an event for a
	  	  			// subdirectory is rejected.
	  	  			String[] sdCards = StorageUtils.getStoragePaths(mContext);
	  	  			if (null != sdCards) {
	  	  				for(String path: sdCards) {
	  	  					if (strPath.equals(path)) {
	  	  						matched = true;
	  	  						break;
	  	  					}
	  	  				}
	  	  			}
	  	  			
	  	  			if (!matched) {
						Tracer.d(TAG, "Not a valid mount point.");
	  	  				return ;
	  	  			}
	  	  			
	  	  			if (Tracer.isLoggable(TAG, Log.DEBUG))
							Tracer.d(TAG, "target path is " + strPath);
	  	  			
	  	  			// Check the "contents" for this file object.
	  	  			String strArry[] = pathObj.list();
	  	  			// An empty or unlistable root is also handled like a removal.
	  	  			if (strArry == null || strArry.length <= 0) {
						Tracer.d(TAG, "Dir has no child. sendCancelRequest.");
	  	  				removeMounted(strPath);
	  	  				cancelScanRequest(strPath);
	  	  				return;
	  	  			}
	  	  		}	  	  		
	  	  		
				// Scans only on first sighting, so repeated events for the same path queue nothing
				// until it has been removed.
				if(!isMounted(strPath)) {
					addMounted(strPath);
					
					Tracer.d(TAG, "Not mounted. sendScanRequest.");
					sendScanRequest(strPath);
				}
    	  	}
			else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)|| action.equals(Intent.ACTION_MEDIA_EJECT)) {
  	  			// Cancels only for paths in the mounted set.
  	  			if (isMounted(strPath)) {
					Tracer.d(TAG, "unmounted. sendCancelRequest.");
  	  				removeMounted(strPath);
  	  				cancelScanRequest(strPath);
  	  			}
  	  		}
      }
    }
}
