/*
 * A full-screen dialog showing one coachmark layout; tapping it dismisses it, and every dismissal
 * records in VerizonSettings that the coachmark was shown.
 */
package com.zenrivio.verizon.vpn.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.R;

/**
 * Points at the shield once: a tap anywhere closes it for good.
 */
class CoachmarkDialog extends Dialog {
    CoachmarkDialog(Context context) {
        super(context, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_coachmark);
        findViewById(R.id.vpn_coachmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Overriding dismiss rather than the click handler means any dismissal, including cancel
        // from the back key, records the flag before closing.
        VerizonSettings.getInstance(getContext()).setVpnCoachmarkShown();
        super.dismiss();
    }
}
