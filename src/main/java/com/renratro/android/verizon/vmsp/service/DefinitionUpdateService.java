/*
 * Runs a virus-definition update through the SDK's update manager as a started service. The static
 * helpers share one intent in serviceIntent: ensureRunning creates it and starts the service,
 * while stopUpdate and requestScanAfterUpdate add extras to that same intent and send it again.
 * onCreate registers the update observer. onStartCommand then either cancels the update and stops,
 * or starts an update if none is running. onDestroy cancels the update, clears the shared intent,
 * the observer and the running flag, and starts a scan if one was requested. Extras put on the
 * shared intent stay on it, so each later send carries them too.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.update.UpdateObserverProvider;
import com.zenrivio.api.McAfee;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class DefinitionUpdateService extends Service
{
    private static final Logger log = LoggerFactory.getLogger(DefinitionUpdateService.class);
    /**
     * Shared by all static helpers; null means the service is not started. onDestroy sets it back
     * to null so that the next ensureRunning starts a fresh service.
     */
    private static Intent serviceIntent = null;
    /**
     * Copied from the latest start intent, defaulting to 0, and passed to ScanService in
     * onDestroy.
     */
    private int scanType = 0;
    private boolean scanAfterUpdate = false;
    /**
     * Keeps a repeated start command from requesting a second update. It is set after
     * requestUpdate and cleared in onDestroy.
     */
    private boolean updating = false;

    public static void stopUpdate(Context context)
    {
        // Does nothing when the service was never started. Otherwise onStartCommand sees the stop
        // extra, cancels the update and calls stopSelf.
        if (serviceIntent != null)
        {
            serviceIntent.putExtra("com.renratro.android.vms.stop.definition.update", true);
            context.startService(serviceIntent);
        }
    }

    public static Intent ensureRunning(Context context)
    {
        // Only the first call starts the service and marks the update as running in prefs. Later
        // calls return the same intent without starting anything.
        if (serviceIntent == null)
        {
            serviceIntent = new Intent(context, DefinitionUpdateService.class);
            context.startService(serviceIntent);
            ((VerizonAppPrefs) VerizonAppPrefs.getInstance(context)).setDefinitionUpdateRunning(true);
        }
        return serviceIntent;
    }

    public static void requestScanAfterUpdate(Context context, int scanType)
    {
        // Does nothing unless the service is running. Because updating is already true, redelivery
        // only stores the scan request and does not start another update.
        if (serviceIntent != null)
        {
            serviceIntent.putExtra("com.renratro.android.verizon.vms.extra.scan_after_update", true);
            serviceIntent.putExtra("com.renratro.android.verizon.vms.scan_type", scanType);
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registering here, before the first onStartCommand, means the observer is in place before
        // requestUpdate starts the update.
        registerObserver();
    }

    @Override
    public void onDestroy()
    {
        // The running update is cancelled before the observer is removed and the flags are reset.
        cancelUpdate();
        VerizonAppPrefs settings = (VerizonAppPrefs) VerizonAppPrefs.getInstance(getApplicationContext());
        serviceIntent = null;
        ActionCounter.actionCompleted("com.renratro.android.verizon.vmsp.update.service");
        unregisterObserver();
        settings.setDefinitionUpdateRunning(false);
        updating = false;
        // The scan is started only after all cleanup, using the scan type from the last start
        // intent.
        if (scanAfterUpdate)
        {
            ScanService.startScan(getApplicationContext(), scanType);
        }
        super.onDestroy();
    }

    public void registerObserver()
    {
        McAfee.waitUntilInitialized(getApplicationContext());
        VirusScanMgr vsmMgr = VirusScanMgr.getInstance(getApplicationContext());
        McsUpdateMgr mcsUpdateMgr;

        mcsUpdateMgr = (McsUpdateMgr) vsmMgr.getVsmMgr("sdk:McsUpdateMgr");
        // If the manager is unavailable, no observer is registered and the service still runs.
        if (null != mcsUpdateMgr)
        {
            mcsUpdateMgr.registerUpdateObserver(UpdateObserverProvider.getObserver(getApplicationContext()));
        }
    }

    public void unregisterObserver()
    {
        VirusScanMgr vsmMgr = VirusScanMgr.getInstance(getApplicationContext());
        McsUpdateMgr mcsUpdateMgr;

        mcsUpdateMgr = (McsUpdateMgr) vsmMgr.getVsmMgr("sdk:McsUpdateMgr");
        if (null != mcsUpdateMgr)
        {
            mcsUpdateMgr.unregisterUpdateObserver(UpdateObserverProvider.getObserver(getApplicationContext()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Stays false for a null intent, so a null intent also falls through to starting an update
        // when none is running.
        boolean stopUpdate = false;
        boolean scanAfterUpdate;
        int scanType;

        if (null != intent)
        {
            scanAfterUpdate = intent.getBooleanExtra("com.renratro.android.verizon.vms.extra.scan_after_update", false);
            scanType = intent.getIntExtra("com.renratro.android.verizon.vms.scan_type", 0);
            // Overwritten on every non-null intent, so an intent without the extra resets
            // scanAfterUpdate to false and scanType to 0.
            this.scanAfterUpdate = scanAfterUpdate;
            this.scanType = scanType;
            stopUpdate = intent.getBooleanExtra("com.renratro.android.vms.stop.definition.update", false);
        }

        if (stopUpdate)
        {
            // stop definition update
            cancelUpdate();
            stopSelf();
        }
        else if (!updating)
        {
            // start definition update
            requestUpdate();
            // Set even when requestUpdate found no manager and sent nothing.
            updating = true;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void requestUpdate()
    {
        McAfee.waitUntilInitialized(getApplicationContext());
        VirusScanMgr vsmMgr = VirusScanMgr.getInstance(getApplicationContext());
        McsUpdateMgr mcsUpdateMgr;

        mcsUpdateMgr = (McsUpdateMgr) vsmMgr.getVsmMgr("sdk:McsUpdateMgr");
        // No request is built without the manager. The SDK receives a request with type 2 and the
        // URL template.
        if (null != mcsUpdateMgr)
        {
            final String MCS_UPDATE_URL = "http://updates.example/defs/$(MOD)?appid=VSM&pn=PartnerEdition&sn=$(SNBR)&cn=$(CNBR)&ev=3.0&xv=$(XV)&sv=$(SV)&pv=PRODUCT_KEY";

            // Update request.
            McsUpdateMgr.McsUpdateRequest updateReq = new McsUpdateMgr.McsUpdateRequest(2, MCS_UPDATE_URL, null,
                    null);

            // Start update.
            mcsUpdateMgr.startMcsUpdate(updateReq, null);
        }
    }

    /**
     * Reached both from the stop branch and from onDestroy, so a stop request cancels twice.
     */
    public void cancelUpdate()
    {
        VirusScanMgr vsmMgr = VirusScanMgr.getInstance(getApplicationContext());
        McsUpdateMgr mcsUpdateMgr;

        mcsUpdateMgr = (McsUpdateMgr) vsmMgr.getVsmMgr("sdk:McsUpdateMgr");
        if (null != mcsUpdateMgr)
        {
            mcsUpdateMgr.cancelMcsUpdate(null, true);
        }
    }
}
