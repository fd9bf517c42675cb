package com.zenrivio.ap.data;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Follows the uninstalls the user asked for from a list: when the system prompt returns, the apps
 * that are gone leave the privacy lists and each is reported.
 */
public class AppDeleteReporter {
    private static final String KEY_PENDING = "ap:AppDeleteReporter:pending";
    private final ArrayList<String> mPending = new ArrayList<String>();

    public void onUninstallRequested(Context context, String pkgName) {
        if (!mPending.contains(pkgName)) {
            mPending.add(pkgName);
        }
    }

    public void onUninstallResult(Context context) {
        ArrayList<String> removed = new ArrayList<String>();
        for (Iterator<String> it = mPending.iterator(); it.hasNext(); ) {
            String pkg = it.next();
            if (AppIconLoader.shouldSkipUninstall(context, pkg)) {
                removed.add(pkg);
                it.remove();
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        AppPrivacyManager.getInstance(context).onAppsRemoved(removed);
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            for (String pkg : removed) {
                Report report = ReportFactory.createReport("event");
                report.putField("event", "privacy_data_exposure_uninstall");
                report.putField("feature", "Privacy");
                report.putField("category", "Data Exposure");
                report.putField("action", "Uninstall");
                report.putField("Product_ThirdPartyApp_AppPackage", pkg);
                session.send(report);
            }
        }
    }

    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putStringArrayList(KEY_PENDING, new ArrayList<String>(mPending));
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(KEY_PENDING) != null) {
            mPending.clear();
            mPending.addAll(savedInstanceState.getStringArrayList(KEY_PENDING));
        }
    }
}
