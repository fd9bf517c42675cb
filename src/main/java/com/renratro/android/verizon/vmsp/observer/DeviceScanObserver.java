/*
 * Keeps a single observer of the device scan and writes scan progress into the settings. A start
 * resets the status type to 0, clears the notified flag and counts the scan. A finish sets the
 * status type to 1 and saves the completion time. Both a finish and a failure stop ScanService.
 */
package com.renratro.android.verizon.vmsp.observer;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.ScanService;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.vsm.sdk.DeviceScanMgr;

import java.util.List;

/**
 * Keeps the state of the device scan in the settings and ends ScanService when the scan ends.
 */
public class DeviceScanObserver implements DeviceScanMgr.DeviceScanMgrObserver
{
    private static DeviceScanObserver instance;
    private final Context context;

    private DeviceScanObserver(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceScanObserver getInstance(Context context)
    {
        // When the application context differs, a new observer replaces the stored one, so callers
        // always get an observer bound to the current application.
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new DeviceScanObserver(context);
        }
        return instance;
    }

    /**
     * The settings object is looked up on every call instead of being kept in a field.
     */
    private VerizonAppPrefs prefs()
    {
        return (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);
    }

    @Override
    public void onStart(DeviceScanMgr.DeviceScanTask task)
    {
        // These resets happen at every start, so a notification from the previous scan is not
        // treated as already sent for this one.
        prefs().setStatusType(0);
        prefs().setStatusNotified(false);
        prefs().incrementScanStartedCount();
    }

    @Override
    public void onFail(DeviceScanMgr.DeviceScanTask task)
    {
        // A failure only stops the service. The status type keeps the 0 written by onStart, and no
        // completion time is saved.
        context.stopService(new Intent(context, ScanService.class));
    }

    @Override
    public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj)
    {
    }

    @Override
    public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int engineMask)
    {
    }

    @Override
    public void onFinish(DeviceScanMgr.DeviceScanTask task, int totalScannedObjs, List<InfectedObj> infectedObjs)
    {
        VerizonAppPrefs prefs = prefs();
        // The time saved here is taken at the moment the finish callback runs. The count and list
        // of infected objects are not stored.
        prefs.setStatusType(1);
        prefs.setLastCompleteScanTime(System.currentTimeMillis());
        context.stopService(new Intent(context, ScanService.class));
    }
}
