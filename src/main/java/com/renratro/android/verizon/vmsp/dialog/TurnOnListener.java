package com.renratro.android.verizon.vmsp.dialog;

import android.view.View;

/**
 * Turn on: Wi-Fi protection is switched on in the settings (which the protection service follows).
 */
class TurnOnListener implements View.OnClickListener
{
    private final WifiProtectionEnabledDailog dialog;

    TurnOnListener(WifiProtectionEnabledDailog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        WifiProtectionEnabledDailog.dispatcher.dispatch("Turn_On_Click");
        dialog.prefs.setWifiProtectionEnabled(true);
        dialog.finish();
    }
}
