package com.renratro.android.pss.receiver;

import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.renratro.android.pss.service.DiskPersistedTasksRunnerService;
import com.renratro.android.util.alarm.AlarmScheduler;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ReportSendingSchedulerBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(ReportSendingSchedulerBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("Enter ReportSendingSchedulerBroadcastReceiver");

        // Without a configured interval, this only reschedules itself through AlarmScheduler. With
        // one, it runs the persisted tasks and does not reschedule here.
        String sendReportInterval = ConfigurationManager.getInstance().get("SendPersistedReportsInterval", String.class, null);
        if (sendReportInterval == null) {
            scheduleNextSending(context);
        } else {
            Intent intentService = new Intent(context, DiskPersistedTasksRunnerService.class);
            // Holds a wake lock until the service releases it with completeWakefulIntent, so the
            // device stays awake while the tasks run.
            startWakefulService(context, intentService);
        }
    }

    private void scheduleNextSending(Context context) {
        synchronized (this) {
            try {
                AlarmScheduler.schedule(context, new Intent(context, ReportSendingSchedulerBroadcastReceiver.class));
            } catch (Exception e) {
                // scheduling failures are ignored
            }
        }
    }
}
