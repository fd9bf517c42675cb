package com.renratro.android.verizon.vmsp.activity.provision;

import android.content.Intent;
import android.view.View;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;

/**
 * The welcome screen's buttons: cancel asks for confirmation (CancelAppSetupDialog, whose answer
 * comes back as the result); continue goes on to activation.
 */
class WelcomeButtonListener implements View.OnClickListener
{
    private final WelcomeScreenActivity activity;

    WelcomeButtonListener(WelcomeScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.paused = true;
        if (view.getId() == R.id.setup_cancel_button)
        {
            activity.startActivityForResult(new Intent(activity, CancelAppSetupDialog.class), 0);
        }
        else
        {
            SubscriptionUtil.activateSubscription(activity);
        }
    }
}
