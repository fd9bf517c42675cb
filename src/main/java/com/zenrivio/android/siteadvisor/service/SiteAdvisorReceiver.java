/*
 * Reacts to package-added and package-removed broadcasts, both the platform ones and
 * carrier-specific variants, by starting or stopping the browser detector whose package name
 * matches the affected package. onReceive checks the secure-services setting, then hands the work
 * to the runtime's executor so the receiver returns quickly. The queued task checks again that the
 * runtime exists and is enabled, picks add or remove from the action and calls handlePackageEvent.
 * That method resolves the package name and forwards the matching detector to the running
 * SiteAdvisorService.
 */
package com.zenrivio.android.siteadvisor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.urldetection.core.BrowserDetector;
import com.zenrivio.android.urldetection.core.DetectorFactory;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Starts or stops the browser detectors when packages are added or removed.
 */

public class SiteAdvisorReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        //if secure services are disallowed, return
        {
            SettingsStore settings = SettingsStore.getInstance(context);
            if (!settings.isSecureServicesAllowed()) {
                Logger.debug("SiteAdvisorReceiver", "Secure Services not allowed");
                return;
            }
        }

        //needs to run in background to avoid doing heavy work on receiver
        {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        SiteAdvisorRuntime runtime = SiteAdvisorRuntime.getInstance(context);
                        // The runtime is checked again inside the task because it may be disabled
                        // or gone between queuing and running.
                        if (runtime == null || !SiteAdvisorRuntime.getInstance(context).isEnabled()) {
                            return;
                        }
                        String action = intent.getAction();
                        if (action == null)
                            return;
                        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)
                        || action.equals(QuaveVexIntents.VZW_PACKAGE_REMOVED.toString())) {
                            handlePackageEvent(context, intent, false);
                        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                        || (action.equals(QuaveVexIntents.VZW_PACKAGE_ADDED.toString())) && intent.getData() != null) {
                            handlePackageEvent(context, intent, true);
                        }
                    } catch (OutOfMemoryError ex) {
                        //don't do anything
                    }
                    catch (Exception e) {
                        //don't do anything
                    }
                }
            };


            //loading it into background thread if its available
            SiteAdvisorRuntime runtime =
                    SiteAdvisorRuntime.getInstance(context);
            // Nothing is queued when no runtime exists or it is disabled, so the broadcast is then
            // dropped without any effect.
            if (runtime != null) {
                try {
                    if (SiteAdvisorRuntime.getInstance(context).isEnabled()) {
                        runtime.executor.execute(r);
                    }
                } catch (Exception e) {
                    //don't do anything
                }
            }
        }
    }

    /**
     * The add flag chooses between starting the matching detector when true and stopping it when
     * false.
     */
    private void handlePackageEvent(Context context, Intent intent,
                                    boolean add) {

        //get the package name
        String packageName = null;
        // Carrier broadcasts carry the package name in the BASE_INTENT_PKG extra. Platform
        // broadcasts carry it as a package URI whose scheme-specific part is the bare name, e.g.
        // package:com.example.browser gives com.example.browser.
        if (intent.getAction().equals("com.verizon.action.ACTION_PACKAGE_REPLACED")
                || intent.getAction().equals("com.verizon.action.ACTION_PACKAGE_ADDED")
                || intent.getAction().equals("com.verizon.action.ACTION_PACKAGE_REMOVED")) {
            packageName = intent.getStringExtra("BASE_INTENT_PKG");
        } else {
            Uri data = intent.getData();
            if (data != null) {
                packageName = data.getEncodedSchemeSpecificPart();
            }
        }
        if(packageName != null){
            DetectorFactory detectorFactory = DetectorFactory.getInstance(context);
            // Only the first detector whose package name matches is started or stopped, and the
            // loop ends there; packages that no detector claims are ignored.
            for(BrowserDetector detector : detectorFactory.getDetectors()) {
                if(packageName.equals(detector.getPackageName())) {
                    if(add) {
                        SiteAdvisorService.getInstance().addDetector(detector);
                    }else{
                        SiteAdvisorService.getInstance().removeDetector(detector);
                    }
                    break;
                }
            }
        }

    }
}
