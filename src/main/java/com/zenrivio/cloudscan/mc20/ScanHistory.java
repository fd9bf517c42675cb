/*
 * Keeps, in its own preferences file, the time of each app's last cloud lookup and the user's
 * pending action reports, the latter under keys starting with #action.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When each app was last looked up in the cloud.
 */
public final class ScanHistory {
    private static ScanHistory instance;
    private final SharedPreferences prefs;

    private ScanHistory(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloudscan_history", Context.MODE_PRIVATE);
    }

    public static synchronized ScanHistory getInstance(Context context) {
        if (instance == null) {
            instance = new ScanHistory(context);
        }
        return instance;
    }

    void recordLookup(String pkgName) {
        prefs.edit().putLong(pkgName, System.currentTimeMillis()).apply();
    }

    public long getLastLookup(String pkgName) {
        // Returns -1 when the app was never looked up.
        return prefs.getLong(pkgName, -1);
    }

    /** The user's actions on apps are kept for the action server while reporting is on. */
    public void reportActions(java.util.List<ActionReport> reports) {
        // Reporting is on by default until setActionReportEnabled(false) is called; a null list is
        // ignored.
        if (reports == null || !prefs.getBoolean("#action_report", true)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (ActionReport r : reports) {
            // A later report for the same package replaces the earlier one; action 2 under policy
            // 3 is stored as 2:3.
            editor.putString("#action." + r.pkgName, r.action + ":" + r.policy);
        }
        editor.apply();
    }

    public void setActionReportEnabled(boolean enabled) {
        prefs.edit().putBoolean("#action_report", enabled).apply();
    }
}
