/*
 * Turns system broadcasts into VPN actions: connectivity and Wi-Fi changes start a VpnConnector
 * connect attempt, and the boot-completed variants run BootCompletedHandler. start registers this
 * receiver on the stored context for the connectivity action and, on API 26 and above, for
 * package-added broadcasts. stop unregisters it only if start ran. handleBroadcast maps each
 * incoming action to a VerizonVPNIntents value and ignores actions that have no mapping.
 */
package com.zenrivio.verizon.vpn.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseReceiver;
import com.zenrivio.verizon.vpn.handlers.BootCompletedHandler;
import com.zenrivio.verizon.vpn.handlers.VpnConnector;

public class SystemIntentReceiver extends BaseReceiver {

    public static final String TAG = SystemIntentReceiver.class.getSimpleName();
    /**
     * Guards stop so that unregisterReceiver runs only after start has registered. It is set after
     * both registrations and cleared after unregistering.
     */
    private boolean started = false;
    private Context context;

    public SystemIntentReceiver(Context context) {
        this.context = context;
    }

    /**
     * Leaves context unset, while start, stop and the register helpers all call methods on
     * context, so they rely on the Context constructor.
     */
    public SystemIntentReceiver() {
        Logger.debug(TAG, "System Intent Receiver setting it up");

    }

    public void start() {
        registerConnectivityReceiver();

        // Checking If SDK is O and above then only register
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerPackageReceiver();

        started = true;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "System Intent Receiver started");
        }
    }

    public void stop() {
        if (started) {
            // Both filters were registered on this same receiver instance, so one unregister call
            // removes both registrations.
            unregisterSelf();
            started = false;
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "System Intent Receiver stop ");
            }
        }
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter(VerizonVPNIntents.PACKAGE_ADDED.toString());
        // Package broadcasts carry a package: data URI, and an IntentFilter with no data scheme
        // does not match intents that carry data.
        intentFilter.addDataScheme("package");
        context.registerReceiver(this, intentFilter);
    }

    private void unregisterSelf() {
        context.unregisterReceiver(this);
    }

    @Override
    protected void handleBroadcast(final Context context, final Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "handleBroadcast: " + intent);
        }

        // Nothing is handled without a context. An action that VerizonVPNIntents.getIntent cannot
        // map yields null and is dropped below.
        if (context == null)
            return;

        if (null != intent && null != intent.getAction()) {
            final VerizonVPNIntents verizonVPNIntents = VerizonVPNIntents
                    .getIntent(intent.getAction());

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "handleBroadcast verizonVPNIntents = " + verizonVPNIntents);
            }

            if (verizonVPNIntents == null) {
                return;
            }

            // The three connectivity cases fall through to a single connect call, and the three
            // boot variants fall through to a single handler. Any other enum value does nothing.
            switch (verizonVPNIntents) {
                case CONNECTIVITY_CHANGE:

                case VERIZON_WIFI_STATE_CHANGE:

                case VERIZON_CONNECTIVITY_CHANGE:
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "Handling Wifi state changed");
                    }
                    new VpnConnector(context).connect();
                    break;

                case BOOT_COMPLETED:
                case SYS_QUICK_BOOT_COMPLETE:
                case HTC_QUICK_BOOT_COMPLETE:
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "Handling Boot complete changed");
                    }
                    new BootCompletedHandler(context).handle();
                    break;
            }
        }
    }
}
