package com.renratro.android.pss.localization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.pss.report.ReportHelper;

/**
 * For each broadcast it receives, sends a report through ReportHelper with a LocaleListener tied
 * to this receiver. It does this only while reporting is enabled in AppSettings.
 */
public final class LocaleChangeReceiver extends BroadcastReceiver {

    private ReportHelper reporter = new ReportHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppSettings.getInstance(context).isReportingEnabled()) {
            LocaleListener listener = new LocaleListener(this);
            reporter.sendReport(context, listener, true);
        }
    }
}
