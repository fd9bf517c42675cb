package com.renratro.android.pss.report;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.pss.service.PssService;

import java.util.ArrayList;

/**
 * Asks the support data service for reports.
 */
public class ReportHelper
{
    /** Queries the named reports now; sent at once or kept for the sending scheduler. */
    public void queryReports(Context context, ArrayList<String> reportNames, boolean sendImmediately)
    {
        Intent query = new Intent(Actions.ANDROID_SERVICE_QUERY_REPORTS, null, context, PssService.class)
                .putStringArrayListExtra("ReportsToQuery", reportNames)
                .putExtra("ShouldCollectImmediately", true)
                .putExtra("ShouldSendImmediately", sendImmediately);
        context.startService(query);
    }

    /** Queries the reports that the request names; sent at once or kept for the sending scheduler. */
    public void sendReport(Context context, ReportRequest request, boolean sendImmediately)
    {
        queryReports(context, request.getReportNames(), sendImmediately);
    }

    /** What a change asks the support data service for: the names of the reports to collect. */
    public interface ReportRequest
    {
        ArrayList<String> getReportNames();
    }
}
