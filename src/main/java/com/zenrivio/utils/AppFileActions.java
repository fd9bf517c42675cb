package com.zenrivio.utils;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * What follows an action that a threat screen took on an app: the outcome is reported.
 */
public final class AppFileActions {
    private AppFileActions() {
    }

    public static void onQuarantineSuccess(Activity activity, String threatName) {
        reportQuarantine(activity, threatName, true);
    }

    public static void onQuarantineFailure(Activity activity, String threatName) {
        reportQuarantine(activity, threatName, false);
    }

    private static void reportQuarantine(Context context, String threatName, boolean success) {
        ReportSession session = new ReportSessionImpl(context.getApplicationContext());
        if (!session.isEnabled()) {
            return;
        }
        Report report = ReportFactory.createReport("event");
        report.putField("event", "security_scan_quarantine");
        report.putField("category", "Security Scan");
        report.putField("action", success ? "Quarantine" : "Quarantine Failed");
        report.putField("feature", "Security");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("desired", String.valueOf(success));
        report.putField("label", threatName);
        session.send(report);
    }

    public static void onQuarantineSucceeded(Context context, String threatName) {
        reportQuarantine(context, threatName, true);
    }

    public static void onQuarantineFailed(Context context, String threatName) {
        reportQuarantine(context, threatName, false);
    }
}
