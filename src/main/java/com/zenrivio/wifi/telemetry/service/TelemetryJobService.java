/*
 * Runs the scheduled Wi-Fi telemetry batch as a platform job. When the job id maps to the batch
 * trigger, it loads the stored threat events and sends one scan-completed summary plus one report
 * per threat event. It then resets the scan and threat counters, clears the store and schedules
 * the next run through TelemetryWorker. The summary must read the counters before they are zeroed,
 * so the order of calls in handleRequest matters. The context field is set at the start of each
 * request and is shared by every private helper.
 */
package com.zenrivio.wifi.telemetry.service;

import android.app.job.JobParameters;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSJobService;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.BatchScheduleUtils;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.wifi.telemetry.data.TelemetryEvent;
import com.zenrivio.wifi.telemetry.data.TelemetryStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexJob;

import java.util.ArrayList;

public class TelemetryJobService extends BaseWSJobService {
    private static final String TAG = TelemetryJobService.class.getSimpleName();
    /**
     * Set in handleRequest before any helper runs. scheduleNextBatch and the report helpers all
     * read it, so they cannot be used before a request has started.
     */
    Context context;


    @Override
    protected boolean handleRequest(JobParameters params) {
        context = getApplicationContext();
        if (context == null) {
            return false;
        }

        int jobId = params.getJobId();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "JobId = " + jobId);
        }

        QuaveVexJob quaveVexJob = QuaveVexJob.getJobById(jobId);
        // Only the batch trigger id does any work. Any other job id skips the batch, and the
        // request still returns true.
        switch (quaveVexJob) {
            case WIFI_TELEMETRY_TRIGGER_BATCH_SCHEDULER_JOBID:
                //send data
                TelemetryStore store = new TelemetryStore(context);
                store.prepare();
                // Sent first because it reads the scan and threat counters, which are reset to
                // zero two steps later. Swapping the order would always report 0 and 0.
                reportScanCompleted();
                reportThreatEvents(store);
                SettingsStore.getInstance(context).setScanCount(0);
                SettingsStore.getInstance(context).setThreatCount(0);
                store.clear();

                // Each run schedules the next one, so the chain continues only while runs reach
                // this line. The next run is handed to TelemetryWorker, not this service.
                scheduleNextBatch();
                break;
        }

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the platform not to reschedule a job that was stopped before it
        // finished.
        return false;
    }

    private   void scheduleNextBatch() {
        // The delay is the next batch time minus now. For example, a next time 3,600,000 ms past
        // the current clock gives a one-hour delay.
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
            // The session is checked for each event. If reporting is disabled, the method returns
            // at once: the remaining events are not sent and the clear at the end is skipped,
            // although handleRequest clears the store anyway.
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
            event.putField("desired", "Desired");
            String affId = ConfigManager.getInstance(context).getSkuPrefix(ConfigManager.Configuration.AFFID_SKU_PAIR);
            // Falls back to a fixed affiliate value when the configured prefix is null or empty.
            String affidtoreport = TextUtils.isEmpty(affId) == true ? "923" : affId;
            event.putField( "Product_Affiliate", affidtoreport);
            event.putField( "Product_Package", SettingsStore.getInstance(context).getProductPackage());
            event.putField( "Product_License", LicenseUtils.getProductLicense(context));

            // The primary label is also a settings key whose stored value is split on commas. A
            // value of "x,y,z" gives three parts, and only "x" and "y" become labels 3 and 4. A
            // value with no comma gives one part, so neither label is set.
            String[] array = settingsStore.getString(mEvent.getPrimaryLabel(),"").split(",");
            if(array.length >= 2){
                event.putField("Event.Label.3", array[0]);
                event.putField("Event.Label.4", array[1]);
            }
            event.putField( "Product_Channel_Branding", StringUtils.getChannelBranding(context));
            session.send(event);
        }
        store.clear();
    }

    private void reportScanCompleted(){

        ReportSession session = new ReportSessionImpl(getApplicationContext());
        // When reporting is disabled nothing is sent, but handleRequest still zeroes the counters,
        // so those counts are lost.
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
        String affId = ConfigManager.getInstance(context).getSkuPrefix(ConfigManager.Configuration.AFFID_SKU_PAIR);
        String affidtoreport = TextUtils.isEmpty(affId) == true ? "923" : affId;
        event.putField( "Product_Affiliate", affidtoreport);
        event.putField( "Product_Package", SettingsStore.getInstance(context).getProductPackage());
        event.putField( "Product_License", LicenseUtils.getProductLicense(context));
        event.putField( "Product_Channel_Branding", StringUtils.getChannelBranding(context));
        session.send(event);
    }
}
