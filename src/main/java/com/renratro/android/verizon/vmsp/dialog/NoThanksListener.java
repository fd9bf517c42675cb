/*
 * Handles no thanks on the Wi-Fi protection prompt: sends the analytics event, saves the refusal
 * and closes the prompt.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.view.View;

/**
 * No thanks: the prompt is not offered again.
 */
class NoThanksListener implements View.OnClickListener
{
    private final WifiProtectionEnabledDailog dialog;

    NoThanksListener(WifiProtectionEnabledDailog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        WifiProtectionEnabledDailog.dispatcher.dispatch("No_Thanks_Click");
        // The dismissal is saved in the settings before the prompt finishes.
        dialog.prefs.setWifiPromptDismissed(true);
        dialog.finish();
    }
}
