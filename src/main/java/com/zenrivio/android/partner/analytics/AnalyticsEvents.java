package com.zenrivio.android.partner.analytics;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * Sends partner analytics events and screens as reports to the report channels.
 */
public class AnalyticsEvents {
    public static void trackEvent(Context context, VZGAEvent event) {
        trackEvent(context, event, null, null, null);
    }

    /**
     * Null arguments leave their field out.
     */
    public static void trackEvent(Context context, VZGAEvent event, String trigger, String label, String screen) {
        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
            return;
        }
        session.send(AnalyticsHelper.createReport(event, context, trigger, label, screen));
    }

    public static void trackScreen(Context context, String screen, String trigger) {
        trackScreen(context, screen, trigger, true, true);
    }

    public static void trackScreen(Context context, String screen, String trigger, boolean interactive,
            boolean userInitiated) {
        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
            return;
        }
        Report report = ReportFactory.createReport("screen");
        put(report, "screen", screen);
        put(report, "trigger", trigger);
        put(report, "interactive", String.valueOf(interactive));
        put(report, "userInitiated", String.valueOf(userInitiated));
        session.send(report);
    }

    private static void put(Report report, String field, String value) {
        if (null != value) {
            report.putField(field, value);
        }
    }
}
