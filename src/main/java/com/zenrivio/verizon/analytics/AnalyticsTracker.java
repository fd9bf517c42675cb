package com.zenrivio.verizon.analytics;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * Reports what the user was shown of the carrier's offers.
 */
public final class AnalyticsTracker {
    private static AnalyticsTracker sInstance;
    private final Context context;

    private AnalyticsTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new AnalyticsTracker(context);
        }
        return sInstance;
    }

    public void trackBannerShown() {
        Report report = ReportFactory.createReport("event");
        report.putField("event", "upsell_banner_shown");
        report.putField("category", "Upsell");
        new ReportSessionImpl(context).send(report);
    }

    /** Reports the partner state again (the licence type may have changed). */
    public void update() {
        AnalyticsReporter.report(context);
    }
}
