package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * EULA tracking: keeps the EULA status ("1" shown, "2" accepted, "3" accepted after registration)
 * and reports each new one.
 */
public class EulaScheduler {

    private final Context context;

    public EulaScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The EULA is on screen. */
    public void start() {
        sendEula("1");
    }

    /** Reports the kept status again. */
    public void schedule() {
        sendEula(SettingsStore.getInstance(context).getString("eula_status", "2"));
    }

    public void setStatus(String status) {
        sendEula(status);
    }

    public void scheduleEula(String status) {
        sendEula(status);
    }

    public void sendEula(String status) {
        SettingsStore.getInstance(context).putString("eula_status", status);
        Report report = ReportFactory.createReport("event");
        report.putField("event", "eula_status");
        report.putField("category", "Lifecycle");
        report.putField("status", status);
        new ReportSessionImpl(context).send(report);
    }
}
