package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.verizon.settings.VerizonSettings;

/**
 * Reports the setup status ("2": EULA accepted, setup complete) once.
 */
public class StatusReporter {

    private final Context context;

    public StatusReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void report(String status) {
        Report report = ReportFactory.createReport("event");
        report.putField("event", "setup_status");
        report.putField("category", "Lifecycle");
        report.putField("status", status);
        new ReportSessionImpl(context).send(report);
        VerizonSettings.getInstance(context).setStatusReported(true);
    }
}
