package com.zenrivio.analytics;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * The app's analytics events, sent as reports.
 */
public class Analytics {

    public void trackPermissionRequested(Context context, String permission, String trigger) {
        send(context, "permission_requested", permission, trigger);
    }

    public void trackPermissionGranted(Context context, String permission, String trigger) {
        send(context, "permission_granted", permission, trigger);
    }

    public void trackEvent(Context context, String label) {
        send(context, "event", label, null);
    }

    public void trackScreen(Context context, String screen) {
        send(context, "screen", screen, null);
    }

    public void reportFeature(Context context, String feature) {
        send(context, "feature", feature, null);
    }

    /** The user tapped a home screen card (card UI version 7, or 8). */
    public void trackCardClickForUi7(Context context, String card) {
        send(context, "card_click", card, "ui7");
    }

    public void trackCardClickForUi8(Context context, String card) {
        send(context, "card_click", card, "ui8");
    }

    /** An event of the secondary (card UI 8) home screen. */
    public void trackEventSecondary(Context context, String label) {
        send(context, "event_secondary", label, null);
    }

    /** Reports whether each of the permissions the onboarding asks for is granted now. */
    public static void reportPermissionState(Context context) {
        Analytics analytics = new Analytics();
        analytics.send(context, "permission_state", "Accessibility",
                String.valueOf(com.zenrivio.monitor.AccessibilityChecker.isEnabled(context)));
        analytics.send(context, "permission_state", "App usage",
                String.valueOf(com.zenrivio.utils.PermissionUtils.hasUsageAccess(context)));
        analytics.send(context, "permission_state", "Draw Over Apps",
                String.valueOf(com.zenrivio.utils.PermissionUtils.canDrawOverlays(context)));
    }

    /** The user opened a feature from its tile. */
    public void trackFeatureClick(Context context, String feature) {
        send(context, "feature_click", feature, null);
    }

    private void send(Context context, String event, String label, String trigger) {
        ReportSession session = new ReportSessionImpl(context.getApplicationContext());
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", event);
            report.putField("label", label);
            report.putField("trigger", trigger);
            session.send(report);
        }
    }

    public void trackEvent(Context context, String action, String feature) {
        send(context, "event", action, feature);
    }
}
