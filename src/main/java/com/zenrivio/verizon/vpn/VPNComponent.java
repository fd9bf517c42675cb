/*
 * Starts the VPN-related connectivity services for premium users when the ESAFE_WIFI component is
 * enabled, and stops them on reset. initialize registers this object for license changes and
 * network events, then runs the check once right away. Every license change and every
 * network-available callback runs the same check in onLicenseChanged. The application context is
 * kept in a static field set by the constructor, so the constructor must run before initialize,
 * reset or any callback.
 */
package com.zenrivio.verizon.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.verizon.vpn.services.ConnectivityListenerService;
import com.zenrivio.verizon.vpn.services.jobScheduler.ConnectivitySchedulerService;
import com.zenrivio.verizon.vpn.ui.VpnDialog;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;

public class VPNComponent implements ComponentLifecycle, NetworkManager.NetworkObserver, LicenseListener {
    private static final String logTag = VPNComponent.class.getSimpleName();
    /**
     * Static, so it is shared by all instances; each construction overwrites it with the latest
     * application context, which outlives any Activity.
     */
    private static Context appContext;

    public VPNComponent(Context ctx, AttributeSet attributeSet) {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "VPNComponent constructor");
        }
        // Keeps the application context rather than ctx itself, so a passed-in Activity is not
        // retained by the static field.
        appContext = ctx.getApplicationContext();
    }

    @Override
    public void initialize() {

        /* Get License Manager Instance and register for listening license changes */
        new LicenseManager(appContext).addListener(this);
        new NetworkChecker(appContext).register(NetworkManager.Constraint.Any, this);
        // Checks the current license at once, so the services can start without waiting for the
        // first license change event.
        onLicenseChanged();

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "VPNComponent initialized");
        }

    }

    @Override
    public void reset() {
        // Stops both services whether or not they were started; stopping a service that is not
        // running has no effect.
        appContext.stopService(new Intent(appContext,ConnectivitySchedulerService.class));
        appContext.stopService(new Intent(appContext,ConnectivityListenerService.class));
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "VPNComponent reset");
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public String getName() {
        return "vpn_component";
    }

    @Override
    public void onLicenseChanged() {
        // Both conditions must hold; when either is false nothing is started, and nothing already
        // running is stopped here (only reset stops the services).
        boolean user = SettingsStore.getInstance(appContext).isPremiumUser();
        if (MSSComponentConfig.ESAFE_WIFI.isEnabled(appContext) && user) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "User is a premium user, start services ");
            }

            VpnDialog vpnDialog = new VpnDialog();
            vpnDialog.start(appContext,"");
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "starting vpn preferences to handle auto vpn connection on account upgrades");
            }
            // From Android O, background apps may not use plain startService, so the listener
            // service goes through startForegroundService; below O only the listener service is
            // started, and the scheduler service is not.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                appContext.startForegroundService(new Intent(appContext,ConnectivityListenerService.class));
                // Plain startService throws IllegalStateException when the app is in the
                // background on O and later; the exception is only logged, and the scheduler is
                // tried again on the next license or network callback.
                try {
                    appContext.startService(new Intent(appContext,ConnectivitySchedulerService.class));
                } catch (IllegalStateException e) {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "scheduler service start not allowed in background: " + e.getMessage());
                    }
                }
            } else {
                appContext.startService(new Intent(appContext,ConnectivityListenerService.class));
            }

        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "VPNComponent onLicenseChanged called");
        }
    }

    @Override
    public void onNetworkUnavailable() {
        // do nothing
    }

    @Override
    public void onNetworkAvailable() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "VPNComponent network available or changed");
        }
        // Runs the license check again on each network availability event, which starts the
        // services again if they were stopped; starting a service that is already running does not
        // create a second instance.
        onLicenseChanged();
    }
}
