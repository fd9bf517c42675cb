/*
 * Keeps the stored open Wi-Fi alert flag in step with one watched package by reacting to package
 * and auto-protection broadcasts. Removal of that package clears the flag even though the package
 * is then gone. Every other branch first requires the package to be installed. A restart of the
 * package clears the flag, and an auto-protection broadcast copies its boolean extra into
 * StateStorage.
 */
package com.zenrivio.verizon.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseReceiver;
import com.zenrivio.wsstorage.StateStorage;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class VZWAutoconnectWifiReceiver extends BaseReceiver
{

    private final String TAG = "VZWAutoconnectWifiReceiver";

    @Override
    protected void handleBroadcast( final Context context, final Intent intent )
    {

        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Actions that QuaveVexIntents does not recognize resolve to null and end here.
        QuaveVexIntents incoming = QuaveVexIntents.getIntent(intent.getAction());

        if (incoming == null) {
            return;
        }

        Logger.debug(TAG, "Incoming intent: " + incoming);

        // if the SafeWiFi app was removed, reset the open Wi-Fi alert setting.
        if (QuaveVexIntents.PACKAGE_REMOVED.equals(incoming)) {
            resetWifiAlert(context, intent);
        }

        // This check comes after the removal branch because a removed package would report as
        // absent here, and then the reset would never run.
        final boolean isSafeWiFiInstalled = CommonPhoneUtils.isPackageInstalled(
                context, "com.verizon.safewifi3");

        Logger.debug(TAG, "isSafeWiFiInstalled: " + isSafeWiFiInstalled);

        if (!isSafeWiFiInstalled) {
            return;
        }

        switch (incoming)
        {
            case PACKAGE_RESTARTED:{
                resetWifiAlert(context, intent);
                break;
            }

            case AUTO_PROTECTION_WIFI_ACTION:
            {
                // A broadcast without the extra counts as false, so it turns the alert off.
                final boolean isOpenWifiSettingFromSafeWiFi = intent.getBooleanExtra("autoWifiProtectionKey", false);
                Logger.debug(TAG, "isOpenWifiSettingFromSafeWiFi : "
                        + isOpenWifiSettingFromSafeWiFi);

                StateStorage.getInstance(context).setOpenWifiAlertEnabled(isOpenWifiSettingFromSafeWiFi);

                break;
            }

            default:
            {
                break;
            }

        }

    }

    /**
     * Clears the alert flag only when the broadcast's data URI names the watched package. For a
     * package: URI, the scheme-specific part is the bare package name. A missing URI leaves
     * packageName null, and nothing changes.
     */
    private void resetWifiAlert(final Context context, final Intent intent) {
        final Uri installedPackageUri = intent.getData();
        String packageName = null;
        if (installedPackageUri != null) {
            packageName = installedPackageUri.getSchemeSpecificPart();
        }

        Logger.debug(TAG, "packageName : "
                + (packageName != null ? packageName : "null"));

        if (packageName != null && packageName.equalsIgnoreCase("com.verizon.safewifi3")) {
            StateStorage.getInstance(context).setOpenWifiAlertEnabled(false);

            Logger.debug(TAG, "reset OpenWiFiAlert value is  : "
                    + StateStorage.getInstance(context).isOpenWifiAlertEnabled());
        }
    }
}
