/*
 * Runs on a background thread to hand a single report, wrapped in a one-element list, to
 * DataSender under the device identifier from ActionCounter. Afterwards, on the main thread, it
 * stops the owning service. A send error is logged with the report's listener path and not
 * rethrown, so the service is stopped whether or not the report went out.
 */
package com.renratro.android.pss.service;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.psscore.communication.DataSender;
import com.renratro.psscore.datacollection.SharedEntity;

import java.util.Collections;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Sends one report to the support data service under this device's name, as the batch of reports
 * is sent, then stops the service that collected it.
 */
class ReportSendTask extends AsyncTask<Void, Void, Void>
{
    private static final Logger logger = LoggerFactory.getLogger(ReportSendTask.class);
    private final Context context;
    private final Service service;
    private final SharedEntity report;

    ReportSendTask(Context context, Service service, SharedEntity report)
    {
        this.context = context.getApplicationContext();
        this.service = service;
        this.report = report;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            new DataSender().sendData(ActionCounter.getDeviceIdentifier(context), Collections.singletonList(report));
        }
        catch (Exception e)
        {
            // Swallowing the error lets doInBackground return normally, so onPostExecute still
            // runs. The report is not retried by this task.
            logger.error("Failed to send the " + report.getListenerUrlPath() + " report", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Runs on the main thread after doInBackground has returned, after both a successful and a
        // failed send.
        service.stopSelf();
    }
}
