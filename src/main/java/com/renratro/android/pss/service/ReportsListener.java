package com.renratro.android.pss.service;

import android.content.Context;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.psscore.communication.DataSender;
import com.renratro.psscore.chain.ReportChain;

import java.util.List;

/**
 * Sends a batch of reports to the support data service, under this device's name; a failure is
 * thrown so the batch is kept for the next run.
 */
class ReportsListener implements ReportChain<Object>
{
    private final Context context;

    ReportsListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(List<Object> reports) throws Exception
    {
        if (reports.isEmpty())
        {
            return;
        }
        new DataSender().sendData(ActionCounter.getDeviceIdentifier(context), reports);
    }
}
