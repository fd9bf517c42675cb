package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.view.View;

import com.renratro.android.pss.receiver.ReportSendingSchedulerBroadcastReceiver;

/**
 * Send data (for automated test runs): the support data kept on the device is sent now.
 */
class SendDataClickListener implements View.OnClickListener
{
    private final AboutActivity activity;

    SendDataClickListener(AboutActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.sendBroadcast(new Intent(activity, ReportSendingSchedulerBroadcastReceiver.class));
    }
}
