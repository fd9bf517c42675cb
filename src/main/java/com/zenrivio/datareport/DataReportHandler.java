package com.zenrivio.datareport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

/**
 * Turns each broadcast the data report receiver is given into a report event: the broadcast's
 * action names the event and its extras are the event's fields.
 */
public class DataReportHandler {
    private static DataReportHandler instance;

    private final Context context;

    private DataReportHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DataReportHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DataReportHandler(context);
        }
        return instance;
    }

    public void handle(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Report report = ReportFactory.createReport("event");
        report.putField("event", intent.getAction());
        report.putField("category", "DataReport");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    report.putField(key, String.valueOf(value));
                }
            }
        }
        new ReportSessionImpl(this.context).send(report);
    }
}
