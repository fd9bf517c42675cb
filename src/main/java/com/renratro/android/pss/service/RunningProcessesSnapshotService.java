package com.renratro.android.pss.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.renratro.android.pss.sharedentities.runningprocesses.CpuSnapshot;
import com.renratro.android.pss.sharedentities.runningprocesses.MemorySnapshot;
import com.renratro.android.pss.sharedentities.runningprocesses.RunningProcessesReport;

import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class RunningProcessesSnapshotService extends IntentService {

    final static Logger logger = LoggerFactory.getLogger(RunningProcessesSnapshotService.class);
    /**
     * Gap between the first snapshot and the one SnapshotRunnable takes.
     */
    private final long intervalMillis = 1000; // 1 second
    /**
     * Created on the thread constructing the service, so posted work runs on that looper rather
     * than on the short-lived worker thread.
     */
    Handler handler = new Handler();

    public RunningProcessesSnapshotService() {
        super(RunningProcessesSnapshotService.class.getName());
        // The intent is redelivered if the process dies before onHandleIntent finishes.
        setIntentRedelivery(true);
    }

    public static void start(Context context) {
        logger.info("Sending intent to start RunningProcessesSnapshotService");
        context.startService(new Intent(context, RunningProcessesSnapshotService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        // Keeps the service restartable by the system after it is killed.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            logger.info("Collecting running app data");
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            // The first snapshots are taken now; SnapshotRunnable receives them and runs
            // intervalMillis later.
            MemorySnapshot memorySnapshot = MemorySnapshot.Generate(processes);
            CpuSnapshot cpuSnapshot = CpuSnapshot.Generate(processes);

            handler.postDelayed(new SnapshotRunnable(this, activityManager, cpuSnapshot, memorySnapshot), intervalMillis);

        } catch (Exception e) {
            // Any failure, including a missing activity manager, is only logged.
            logger.error("Error creating running processes report", e);
        }
    }

    void sendReport(RunningProcessesReport report) {
        ReportSendTask task = new ReportSendTask(this, this, report);
        task.execute();
    }
}
