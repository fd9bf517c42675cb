/*
 * Runs the Wi-Fi telemetry batch as a WorkManager worker, at most once per calendar day. If the
 * last telemetry time falls on today, it only reschedules itself. Otherwise it reads the job id
 * from the input data and, for the batch trigger id, sends a scan-completed summary and one report
 * per stored threat event. It then resets the counters, clears the store, records the current time
 * and schedules the next run. Affiliate and package fields come from ProductConfig, and any
 * exception during the batch turns the result into failure.
 */
package com.zenrivio.wifi.telemetry.service;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.BatchScheduleUtils;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.wifi.telemetry.data.TelemetryEvent;
import com.zenrivio.wifi.telemetry.data.TelemetryStore;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexJob;

import java.util.ArrayList;

public class TelemetryWorker extends BaseWSWorker {
    private static final String TAG = TelemetryWorker.class.getSimpleName();
    /**
     * Assigned in doWork before any helper is called. The helpers read it for every settings,
     * config and scheduling call.
     */
    Context context;

    public TelemetryWorker(@NonNull Context context,
                           @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        context = getApplicationContext();
        // Already reported today: only schedule the next batch
        if (DateUtils.isToday(settingsStore.getLastTelemetryTime())) {
            try{
                // If this scheduling throws, the work fails and this call queues no further run.
                scheduleNextBatch();
            }catch (Exception e){
                e.printStackTrace();
                return Result.failure();
            }
            return Result.success();
        }

        Data inputData = getInputData();
        // The job id comes from the worker input data under the key JOB_ID, with -1 used when the
        // key is absent.
        int jobId = inputData.getInt("JOB_ID",-1);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            String sReceiveJobId = "MMSCOMMAND " +
                    QuaveVexJob.getJobById(jobId).name()+jobId;
            Logger.debug(TAG, sReceiveJobId);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "JobId = " + jobId);
        }

        Result result;
        try {
            QuaveVexJob quaveVexJob = QuaveVexJob.getJobById(jobId);
            // Only the batch trigger id sends data. Any other id records no time and schedules
            // nothing, yet still returns success, so the daily chain ends there.
            switch (quaveVexJob) {
                case WIFI_TELEMETRY_TRIGGER_BATCH_SCHEDULER_JOBID:
                    //send data
                    TelemetryStore store = new TelemetryStore(context);
                    store.prepare();
                    // Must run before the counters are reset two lines below, because it reports
                    // their current values.
                    reportScanCompleted();
                    reportThreatEvents(store);
                    SettingsStore.getInstance(context).setScanCount(0);
                    SettingsStore.getInstance(context).setThreatCount(0);
                    store.clear();
                    // Stored only after the reports are sent. A run that throws before this point
                    // keeps the old time, so a retry on the same day is not skipped by the today
                    // check.
                    settingsStore.setLastTelemetryTime(System.currentTimeMillis());
                    // Rescheduling sits inside the try, so a failure anywhere earlier in the batch
                    // means no next run is queued here.
                    scheduleNextBatch();
                    break;
            }
            result = Result.success();
        }catch (Exception e){
            e.printStackTrace();
            result = Result.failure();
        }
        return result;
    }
    private   void scheduleNextBatch() {
        long nextTime = BatchScheduleUtils.getNextBatchTime(this.context);
        JobScheduler2.schedule(this.context, TelemetryWorker.class,
                    QuaveVexJob.WIFI_TELEMETRY_TRIGGER_BATCH_SCHEDULER_JOBID.getId(),
                    nextTime - System.currentTimeMillis(),false,false);
    }

    private void reportThreatEvents(TelemetryStore store){
        ArrayList<TelemetryEvent> events = store.getEvents();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        if (events == null || events.size() == 0)
            return;
        for(int i=0; i< events.size(); i++){
            TelemetryEvent mEvent = events.get(i);
            ReportSession session = new ReportSessionImpl(getApplicationContext());
            // When reporting is disabled, this returns and skips the remaining events and this
            // method's clear. doWork still clears the store afterwards, so the unsent events are
            // discarded.
            if( !session.isEnabled() ){
                return;
            }
            Report event = ReportFactory.createReport( "event" );
            event.putField("event", "network_security_threat_detected");
            event.putField("feature", "Network Security");
            event.putField("category", "Network Security");
            event.putField("action", "Threat Detected");
            event.putField("trigger", mEvent.getTrigger());
            event.putField("label", mEvent.getLabel());
            event.putField("Event.Label.1", mEvent.getPrimaryLabel());
            event.putField("Event.Label.2", String.valueOf(mEvent.getSecondaryLabel()));
            event.putField("Event.Label.5", String.valueOf(mEvent.getExtraLabel()));
            event.putField("interactive", "false");
            event.putField("desired", String.valueOf(true));
            event.putField("Product_Affiliate",ProductConfig.getString(context, "product_affid"));
            event.putField( "Product_Package", ProductConfig.getString(context, "product_sku"));
            event.putField( "Product_License", LicenseUtils.getProductLicense(context));

            // The primary label doubles as a settings key holding comma-separated text. A stored
            // "x,y" sets label 3 to "x" and label 4 to "y". A value with fewer than two parts sets
            // neither, and any parts beyond the second are ignored.
            String[] array = settingsStore.getString(mEvent.getPrimaryLabel(),"").split(",");
            if(array.length >= 2){
                event.putField("Event.Label.3", array[0]);
                event.putField("Event.Label.4", array[1]);
            }

            session.send(event);
        }
        store.clear();
    }

    private void reportScanCompleted(){

       ReportSession session = new ReportSessionImpl(getApplicationContext());
       // If disabled, no summary is sent, but doWork still zeroes both counters, so those counts
       // are lost.
       if( !session.isEnabled() ){
           return;
       }
        Report event = ReportFactory.createReport( "event" );
        event.putField("event", "network_security_wifi_scan_completed");
        event.putField("feature", "Network Security");
        event.putField("category", "Network Security");
        event.putField("action", "WiFi Scan Completed");
        event.putField("trigger", "Scheduled");
        event.putField("Event.Label.1", String.valueOf(SettingsStore.getInstance(context).getScanCount()));
        event.putField("Event.Label.2", String.valueOf(SettingsStore.getInstance(context).getThreatCount()));
        event.putField("interactive", "false");
       event.putField("Product_Affiliate",ProductConfig.getString(context, "product_affid"));
        event.putField( "Product_Package", ProductConfig.getString(context, "product_sku"));
        event.putField( "Product_License", LicenseUtils.getProductLicense(context));
        session.send(event);
    }
}
