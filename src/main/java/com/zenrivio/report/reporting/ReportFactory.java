package com.zenrivio.report.reporting;

import android.content.Context;

import com.zenrivio.report.LooseReport;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;

/**
 * Creates reports and sends the common screen report.
 */
public class ReportFactory {
    public static Report createReport(String name) {
        return new LooseReport(name);
    }

    /**
     * Lets the registered channels start now that the app is ready to report.
     */
    public static void initialize(Context context) {
        ReportManager.getInstance(context).notifyAvailabilityChanged();
    }

    /**
     * Sends a "screen" report; null arguments leave their field out.
     */
    public static void reportScreen(Context context, String screen, String feature, String trigger,
            Boolean userInitiated, String details) {
        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
            return;
        }
        Report report = createReport("screen");
        putIfSet(report, "feature", feature);
        putIfSet(report, "screen", screen);
        putIfSet(report, "trigger", trigger);
        putIfSet(report, "userInitiated", null == userInitiated ? null : userInitiated.toString());
        putIfSet(report, "details", details);
        session.send(report);
    }

    /**
     * Sends the install campaign that the referrer named.
     */
    public static void reportCampaign(Context context, String campaign, String source, String medium) {
        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
            return;
        }
        Report report = createReport("campaign");
        putIfSet(report, "campaign", campaign);
        putIfSet(report, "source", source);
        putIfSet(report, "medium", medium);
        session.send(report);
    }

    private static void putIfSet(Report report, String field, String value) {
        if (null != value) {
            report.putField(field, value);
        }
    }
}
