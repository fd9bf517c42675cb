package com.renratro.android.verizon.vmsp.service;

import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.dialog.UnsecureWifiProtectionDialog;

/**
 * The verdict on the Wi-Fi network joined: the network is remembered in the service (so the event
 * receiver does not verify it again), and an open network raises the unsecured Wi-Fi alert while
 * Wi-Fi protection is on.
 */
class WifiVerificationCallback implements com.zenrivio.wifiprotection.OnWifiConnectedListener
{
    private final WifiProtectionService service;

    WifiVerificationCallback(WifiProtectionService service)
    {
        this.service = service;
    }

    @Override
    public void onConnectedToNewOpenWifi(String bssid, String ssid)
    {
        remember(bssid, ssid);

        if (((VerizonAppPrefs) AppSettings.getInstance(service)).isWifiProtectionEnabled())
        {
            service.startActivity(new Intent(service, UnsecureWifiProtectionDialog.class)
                    .putExtra("unsecure_wifi", ssid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onConnectedToSecuredWifi(String bssid, String ssid)
    {
        remember(bssid, ssid);
    }

    @Override
    public void onConnectedToWhiteListedWifi(String bssid, String ssid)
    {
        remember(bssid, ssid);
    }

    /** The blacklisted network was disconnected already. */
    @Override
    public void onConnectedToBlackListedWifi(String bssid, String ssid)
    {
        remember(null, null);
    }

    @Override
    public void onNoConnectivity()
    {
        remember(null, null);
    }

    private static void remember(String bssid, String ssid)
    {
        WifiProtectionService.wifiBssid = bssid;
        WifiProtectionService.wifiSsid = ssid;
    }
}
