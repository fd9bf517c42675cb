package com.zenrivio.vsm.impl.realtime;

import android.content.Context;

import app.manager.ScanController;
import app.manager.VirusScanManager;

import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.impl.PreferenceHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Readies the real-time scans: each on-access scan uses the engine in real-time mode (what they
 * find is recorded by the RealtimeScanListener that the module's initialization adds).
 */
public class OasInitializer {
    private final Context context;

    OasInitializer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The real-time scan switch (on until the user turns it off) turns the on-access scan of new apps on or off. */
    public static void applyScanSwitch(Context context) {
        boolean on = ConfigStore.getInstance(context).getBoolean("SETTINGS", "OasSwitch", true);
        PreferenceHelper.getInstance(context).setBoolean("oas_package_scan", on);
        PreferenceHelper.getInstance(context).setBoolean("oas_app_preinstall", on);
    }

    void initialize() {
        applyScanSwitch(context);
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
                // a new app is also rated by the cloud reputation, as the manual scan's apps are
                return "OasScanApp".equals(type) ? Arrays.<ObjectScanner>asList(scanner, new CloudAppScanner(context))
                        : Collections.<ObjectScanner>singletonList(scanner);
            }
        });
    }
}
