/*
 * Handles the unsecured Wi-Fi alert shown while the device is still connected. The checkbox only
 * records a flag. Ignore and disconnect read that flag, send their analytics event, and then close
 * the screen.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.view.View;
import android.widget.CheckBox;

import com.renratro.android.verizon.vms.R;

/**
 * The unsecured Wi-Fi alert while still on the network: "remember my choice", stay (ignore) or
 * disconnect. A remembered stay trusts the network by name; a remembered disconnect blocks it.
 */
class ConnectedClickListener implements View.OnClickListener
{
    private final UnsecureWifiProtectionDialog dialog;

    ConnectedClickListener(UnsecureWifiProtectionDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.selection_checkbox)
        {
            // This is the only place rememberChoice changes. The flag holds the checkbox state at
            // the moment ignore or disconnect is pressed.
            dialog.rememberChoice = ((CheckBox) view).isChecked();
        }
        else if (id == R.id.button_ignore)
        {
            dialog.scopedAnalytics.dispatch("Ignore_Click");
            if (dialog.rememberChoice)
            {
                // The trusted entry is keyed by SSID, so later networks with the same name also
                // count as trusted.
                UnsecureWifiProtectionDialog.wifiManager.addWifiToWhiteList(
                        UnsecureWifiProtectionDialog.wifiManager.getCurrentSSID());
            }
            dialog.finish();
        }
        else if (id == R.id.button_disconnect)
        {
            dialog.scopedAnalytics.dispatch("Disconnect_Click");
            if (dialog.rememberChoice)
            {
                // The blocked entry is keyed by BSSID, the access point's address. That address is
                // read before the disconnect below, while this network is still the current one.
                UnsecureWifiProtectionDialog.wifiManager.addWifiToBlackList(
                        UnsecureWifiProtectionDialog.wifiManager.getCurrentBSSID());
            }
            // The disconnect happens whether or not the choice was remembered.
            UnsecureWifiProtectionDialog.wifiManager.disconnectCurrentWifi();
            dialog.finish();
        }
    }
}
