/*
 * Deletes network log records older than 24 hours when its scheduled job fires. onStartJob hands
 * the cleanup to a single-thread executor and returns at once. clearOldLogs computes the cutoff
 * from the current clock and passes it to NetworkLogStorage.
 */
package com.zenrivio.verizon.vpn.services.networkLogClearScheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;
import com.zenrivio.verizon.vpn.utils.LocationUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkLogCleanerSchedulerService extends JobService {

    private static final String logTag = NetworkLogCleanerSchedulerService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return runCleanup();
            }

            public Void runCleanup() throws Exception {
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.d(logTag, "NetworkLog Cleaner Scheduler Service scheduling milliSec:  " + LocationUtils.formatTime(System.currentTimeMillis(),
                            "hh:mm aa"));
                }
                clearOldLogs();
                return null;
            }
        });

        // shutdown lets the submitted cleanup finish and then ends the thread; no further tasks
        // are accepted.
        executorService.shutdown();
        // False tells JobScheduler the job has no work left, so the cleanup on the executor runs
        // without the job being held open.
        return false;
    }

    private void clearOldLogs() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Current time" + LocationUtils.formatTime(System.currentTimeMillis(), "hh:mm aa"));
        }
        // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int; at a clock of 100,000,000 ms
        // the cutoff is 13,600,000.
        final long PASS24HRS = (System.currentTimeMillis() - 24 * 60 * 60 * 1000);

        NetworkLogStorage.getInstance(NetworkLogCleanerSchedulerService.this).deleteLogsOlderThan(PASS24HRS);
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Network Log Cleaner Scheduler Service:  " + LocationUtils.formatTime(PASS24HRS, "hh:mm aa"));
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
