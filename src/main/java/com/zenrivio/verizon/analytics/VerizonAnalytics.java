package com.zenrivio.verizon.analytics;

import android.content.Context;

import com.zenrivio.report.reporting.ReportFactory;

/**
 * Start-up of the analytics reporting: the report channels start the analytics library once
 * reporting is allowed (EULA accepted, analytics setting on).
 */
public final class VerizonAnalytics {

    private VerizonAnalytics() {
    }

    public static void init(Context context) {
        ReportFactory.initialize(context.getApplicationContext());
    }
}
