package com.zenrivio.vsm.impl.realtime;

import android.content.Context;

import app.manager.ScanController;
import app.manager.VirusScanManager;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.utils.ThreatNotificationUtils;

import java.util.List;

/**
 * Records what the on-access scans find as threats (trusted apps are left out by the threat
 * manager) and shows the threat notification for them, and clears the record of what they find clean.
 */
public class RealtimeScanListener implements ScanController.ScanEventListener {
    private final Context context;

    public RealtimeScanListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onScanError(String contentType, String errMsg) {
    }

    @Override
    public void onInfectedObject(InfectedObj infectObj) {
    }

    @Override
    public void onScanFinished(String type, String path, List<InfectedObj> result) {
        for (InfectedObj obj : result) {
            for (Threat t : obj.getThreats()) {
                ThreatManager.getInstance().reportThreat(t);
            }
        }
        if (!result.isEmpty()) {
            ThreatNotificationUtils.showThreatNotification(context, false);
        }
    }

    @Override
    public void onObjectScanned(ScanObj obj, int res) {
        ScanController realtime = (ScanController) VirusScanManager.getInstance(context)
                .getManager("sdk:RealtimeScanMgr");
        if (realtime != null) {
            realtime.scanObject(obj, res);
        }
    }
}
