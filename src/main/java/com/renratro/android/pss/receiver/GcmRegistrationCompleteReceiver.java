package com.renratro.android.pss.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.pss.report.ReportHelper;

import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class GcmRegistrationCompleteReceiver extends BroadcastReceiver {

    private ReportHelper reportSender;

    private static final Logger logger = LoggerFactory.getLogger(GcmRegistrationCompleteReceiver.class);

    public GcmRegistrationCompleteReceiver() {
        this.reportSender = new ReportHelper();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reports are requested only once a registration id exists; without one the broadcast is
        // ignored.
        if (AppUpdateChecker.getRegistrationId(context) != null) {
            requestReports(context);
        }
    }

    /**
     * Queries the overview and settings reports and increments ActionCounter, only when reporting
     * is enabled. Any exception is logged and swallowed, so it never propagates out of onReceive.
     */
    protected void requestReports(Context context) {
        try {
            if (AppSettings.getInstance(context).isReportingEnabled()) {
                ArrayList<String> reportsToQuery = new ArrayList<String>();
                reportsToQuery.add("overview");
                reportsToQuery.add("settings");

                reportSender.queryReports(context, reportsToQuery, true);

                ActionCounter.incrementActionCount(context);
            }
        } catch (Exception e) {
            logger.error("onReceive failed in GcmRegistrationCompleteReceiver", e);
        }
    }

}
