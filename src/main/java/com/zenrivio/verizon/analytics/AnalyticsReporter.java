package com.zenrivio.verizon.analytics;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Reports the partner state after the EULA: the licence type and whether the phone number is
 * known.
 */
public final class AnalyticsReporter {

    private AnalyticsReporter() {
    }

    public static void report(Context context) {
        Report report = ReportFactory.createReport("event");
        report.putField("event", "partner_state");
        report.putField("category", "Partner");
        report.putField("license_type", String.valueOf(ConfigManager.getInstance(context).getLicenseTypeSafe()));
        report.putField("mdn_known", String.valueOf(!android.text.TextUtils.isEmpty(
                com.zenrivio.utils.MdnResolver.getMdn(context))));
        new ReportSessionImpl(context).send(report);
    }
}
