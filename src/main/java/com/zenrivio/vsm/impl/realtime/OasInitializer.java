/*
 * Registers a scanner registry with the real-time scan manager looked up by name, if that manager
 * exists. The registry hands out a fresh engine scanner, set to scan type 2, for any content type,
 * and supplies no policies.
 */
package com.zenrivio.vsm.impl.realtime;

import android.content.Context;

import app.manager.ScanController;
import app.manager.VirusScanManager;

import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;

import java.util.Collections;
import java.util.List;

/**
 * Readies the real-time scans: each on-access scan uses the engine in real-time mode (what they
 * find is recorded by the RealtimeScanListener that the module's initialization adds).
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
            // Without the manager no registry is set, so nothing is registered.
            return;
        }
        realtime.setScannerRegistry(new ScanController.ScannerRegistry() {
            @Override
            public List<ScanPolicy> getPolicies(String type) {
                // Null for every content type: the registry supplies no scan policies.
                return null;
            }

            @Override
            public List<ObjectScanner> getScanners(String type) {
                // A new scanner on every call, for whatever type is asked; none is shared between
                // calls.
                McsObjectScanner scanner = new McsObjectScanner(context);
                scanner.setScanType(2);
                return Collections.<ObjectScanner>singletonList(scanner);
            }
        });
    }
}
