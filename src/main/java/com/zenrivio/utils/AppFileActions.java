package com.zenrivio.utils;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * What follows an action that a threat screen took on an app: the outcome is recorded in the
 * activity log (which the log screen shows) and reported.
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
        appendLog(context, action + ": " + threatName);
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

    /** The app's activity log file, in its files folder. */
    private static java.io.File logFile(Context context) {
        return new java.io.File(context.getFilesDir(), LogReader.LOG_FILE);
    }

    /** A reader over the activity log, or null when there is no log yet. */
    public static LogReader.LogSource openLogReader(Context context) {
        java.io.File file = logFile(context);
        return file.exists() ? LogReader.open(file) : null;
    }

    /**
     * Adds a record to the activity log: the date, the time (with its AM/PM marker in the 12-hour
     * form), each after one space as the log screen splits them, a tab, the text.
     */
    private static synchronized void appendLog(Context context, String text) {
        java.util.Date now = new java.util.Date();
        boolean h24 = android.text.format.DateFormat.is24HourFormat(context);
        String time = android.text.format.DateFormat.getDateFormat(context).format(now) + " "
                + android.text.format.DateFormat.format(h24 ? "H:mm" : "h:mm a", now);
        try (java.io.FileWriter out = new java.io.FileWriter(logFile(context), true)) {
            out.write(time + "\t" + text + "\n");
        } catch (java.io.IOException e) {
            // the action itself is done; only its record is lost
        }
    }

    public static void clearLog(Context context) {
        logFile(context).delete();
    }

    public static void reportRestoreSucceeded(Context context, String appName) {
        report(context, appName, "security_scan_restore", "Restore", true);
    }

    public static void reportRestoreFailed(Context context, String appName) {
        report(context, appName, "security_scan_restore", "Restore Failed", false);
    }

    /** The last pre-install scan result of each app checked before its install: the threat's name, or "" when safe. */
    private static android.content.SharedPreferences preInstallResults(Context context) {
        return context.getSharedPreferences("preinstall_scan_results", Context.MODE_PRIVATE);
    }

    public static void saveSafeResult(Context context, String packageName) {
        preInstallResults(context).edit().putString(packageName, "").apply();
    }

    public static void saveThreatResult(Context context, String threatName, String path) {
        preInstallResults(context).edit().putString(path, threatName).apply();
    }
}
