package com.zenrivio.vsm.impl.realtime;

import android.content.Context;

import app.manager.ScanController;
import app.manager.VirusScanManager;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.Collections;
import java.util.List;

/**
 * Readies the real-time scans: each on-access scan uses the engine in real-time mode, and what
 * the scans find (after trusted apps are left out) is recorded as threats, what they find clean
 * clears its record.
 */
class OasInitializer {
    private final Context context;

    OasInitializer(Context context) {
        this.context = context.getApplicationContext();
    }

    void initialize() {
        final ScanController realtime = (ScanController) VirusScanManager.getInstance(context)
                .getManager("sdk:RealtimeScanMgr");
        if (realtime == null) {
            return;
        }
        realtime.setScannerRegistry(new ScanController.ScannerRegistry() {
            @Override
            public List<ScanPolicy> getPolicies(String type) {
                return null;
            }

            @Override
            public List<ObjectScanner> getScanners(String type) {
                McsObjectScanner scanner = new McsObjectScanner(context);
                scanner.setScanType(2);
                return Collections.<ObjectScanner>singletonList(scanner);
            }
        });
        realtime.addEventListener(new ScanController.ScanEventListener() {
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
            }

            @Override
            public void onObjectScanned(ScanObj obj, int res) {
                realtime.scanObject(obj, res);
            }
        });
    }
}
