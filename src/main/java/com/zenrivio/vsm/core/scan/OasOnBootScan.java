/*
 * Queues a file scan of device storage after boot. The constructor registers this object with
 * BootupBroadcastReceiver at once, while enable() and disable() switch mEnabled under the object's
 * own lock. onBootUp runs processBootScan only when the flag is set. processBootScan lists the
 * files on the storage paths and submits them as one VsmScanRequest to DeviceScanMgr, with an
 * McsObjectScanner to do the scanning. destroy() disables and then unregisters from the receiver.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.concurrent.TaskExecutor;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.utils.PathUtils;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.receiver.BootupBroadcastReceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class handles the boot up event by sending device scan request to VsmMgr
 */
public class OasOnBootScan extends OasScanBase implements BootupBroadcastReceiver.BootupListener {
    public static final String TAG = "OasOnBootScan";

    public OasOnBootScan(Context context, RealtimeScanMgr oasMgr) {
        super(context, oasMgr);

        // Registration happens at construction, so boot events arrive even before enable(); the
        // mEnabled check in onBootUp decides whether they have any effect.
        BootupBroadcastReceiver.register(this);
    }

    final void processBootScan() {
        Tracer.d(TAG, "processBootScan");

        try {
            // Any exception while listing files or queuing the request is logged by the catch
            // below and not passed on to the boot callback.
            List<String> storages = PathUtils.getStoragePaths(mContext);
            String[] files = PathUtils.listFiles(storages);

            // A null file array, or a missing DeviceScanMgr, means that no request is queued.
            if (files != null) {
                List<String> pendingPaths = new ArrayList<String>();

                for (String path:files) {
                    if (Tracer.isLoggable(TAG, Log.DEBUG))
                        Tracer.d(TAG, "Send request to scan: " + path);

                    pendingPaths.add(path);
                }

                DeviceScanMgr scanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext)
                        .getVsmMgr("sdk:DeviceScanMgr");
                if (scanMgr != null) {
                    List targets = new LinkedList();
                    // A single target enumerates every collected path, and a single scanner is
                    // supplied for it.
                    targets.add(new FileEnumerator(mContext, pendingPaths));

                    List scanners = new LinkedList();
                    scanners.add(new McsObjectScanner(mContext));

                    // The request carries this scanner's type string, "OasScanBoot", from
                    // getType().
                    VsmScanRequest request = new VsmScanRequest(getType(), null, scanners,
                            targets, false);

                    scanMgr.queueDeviceScan(request, null);
                }
            }
        } catch (Exception e) {
            Tracer.d(TAG, "send boot scan request exception", e);
        }
    }

    /**
     * @see com.zenrivio.vsm.core.scan.OasScanBase#destroy()
     */
    @Override
    public void destroy() {
        disable();
        // Disabling first means a boot event that arrives before unregistration finds the flag
        // cleared and does nothing.
        BootupBroadcastReceiver.unregister(this);
    }

    /**
     * @see com.zenrivio.vsm.core.scan.OasScanBase#disable()
     */
    @Override
    public void disable() {
        synchronized (this) {
            Tracer.d(TAG, "OasOnBootScan scan is disabled");

            mEnabled = false;
        }

    }

    /**
     * @see com.zenrivio.vsm.core.scan.OasScanBase#enable()
     */
    @Override
    public void enable() {
        synchronized (this) {
            Tracer.d(TAG, "OasOnBootScan scan is enabled");

            mEnabled = true;
            
			TaskExecutor.execute(new BluetoothDeviceStore(this));
        }

    }

    /**
     * @see com.zenrivio.vsm.core.scan.OasScanBase#getType()
     */
    @Override
    public String getType() {
        return "OasScanBoot";
    }

    /**
     * @see com.zenrivio.vsm.sdk.receiver.BootupBroadcastReceiver.BootupListener#onBootUp(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public void onBootUp(Context context, Intent intent) {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "onBootUp callback. " + mEnabled);

        if (mEnabled) {
            // The scan request is built and queued on the thread that delivered the boot callback.
            processBootScan();
        }
    }	//onBootUp()
	
} // OasOnBootScan
