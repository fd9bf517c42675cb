package com.renratro.android.verizon.vmsp.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The threat's removal ended: removed (1) closes the details, else the screen stays.
 */
class ThreatDetailsHandler extends Handler
{
    private final ThreatDetailsActivity activity;

    ThreatDetailsHandler(ThreatDetailsActivity activity)
    {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what == 1)
        {
            activity.finish();
        }
    }
}
