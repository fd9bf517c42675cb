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
        report(context, threatName, "security_scan_quarantine", success ? "Quarantine" : "Quarantine Failed", success);
    }

    private static void report(Context context, String threatName, String event, String action, boolean success) {
        ReportSession session = new ReportSessionImpl(context.getApplicationContext());
        if (!session.isEnabled()) {
            return;
        }
        Report report = ReportFactory.createReport("event");
        report.putField("event", event);
        report.putField("category", "Security Scan");
        report.putField("action", action);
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

    public static void onAppRemoved(Context context, String appName) {
        report(context, appName, "security_scan_remove", "Remove", true);
    }

    public static void onAppRemoveFailed(Context context, String appName) {
        report(context, appName, "security_scan_remove", "Remove Failed", false);
    }

    public static void reportRestoreSucceeded(Context context, String appName) {
        report(context, appName, "security_scan_restore", "Restore", true);
    }

    public static void reportRestoreFailed(Context context, String appName) {
        report(context, appName, "security_scan_restore", "Restore Failed", false);
    }
}
