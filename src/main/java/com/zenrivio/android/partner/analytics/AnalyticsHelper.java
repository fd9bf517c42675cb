package com.zenrivio.android.partner.analytics;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * Builds the partner analytics reports that callers fill further and send.
 */
public class AnalyticsHelper {
    public static Report createReport(Context context, String name) {
        return ReportFactory.createReport(name);
    }

    public static Report createEvent(Context context) {
        return ReportFactory.createReport("event");
    }

    /**
     * An event report with the event's fields; null arguments leave their field out.
     */
    public static Report createReport(VZGAEvent event, Context context, String trigger, String label, String screen) {
        Report report = createEvent(context);
        put(report, "event", event.getVZGAEventId());
        put(report, "action", event.getVZGAEventAction());
        put(report, "category", event.getVZGAEventCatagory());
        put(report, "feature", event.getVZGAEventFeature());
        put(report, "interactive", event.getVZGAIsInterActive());
        put(report, "userInitiated", event.getVZGAIsUserInitiated());
        put(report, "desired", event.getVZGAIsDesired());
        put(report, "trigger", trigger);
        put(report, "label", label);
        put(report, "screen", screen);
        return report;
    }

    /**
     * A screen report.
     *
     * @param fromMessaging whether the screen was opened from a message
     */
    public static Report createReport(Context context, String screen, String trigger, String feature, boolean fromMessaging) {
        Report report = createReport(context, "screen");
        put(report, "screen", screen);
        put(report, "trigger", trigger);
        put(report, "feature", feature);
        report.putField("fromMessaging", String.valueOf(fromMessaging));
        return report;
    }

    /**
     * Sends an event report (event, trigger and screen) when reporting is on.
     */
    public static void trackEvent(Context context, String event, String trigger, String screen) {
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = createEvent(context);
            put(report, "event", event);
            put(report, "action", event);
            put(report, "trigger", trigger);
            put(report, "screen", screen);
            session.send(report);
        }
    }

    private static void put(Report report, String field, String value) {
        if (null != value) {
            report.putField(field, value);
        }
    }
}
