package com.renratro.android.verizon.vmsp.dialog;

import android.view.View;

import com.renratro.android.verizon.vms.R;

/**
 * The unsecured Wi-Fi alert once off the network: close, or learn more about Wi-Fi protection.
 */
class DisconnectedClickListener implements View.OnClickListener
{
    private final UnsecureWifiProtectionDialog dialog;

    DisconnectedClickListener(UnsecureWifiProtectionDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.button_learnmore)
        {
            new LearnMoreListener(dialog).onClick(view);
        }
        dialog.finish();
    }
}
