package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.TaskScheduler;

/**
 *
 * During the AP schedule scan, do the following steps:
 * 1. postpone the scan until 18 mins after boot.
 * 2. if the pre-trigger flag is set, clear the flags.
 * 3. if the screen is off, there are two conditions.
 *   a. if it is retried, start the scan.
 *   b. if it is not retried, set the pre-trigger flag and check again in 5 mins.
 * 4. if the screen is on, set the missed flag.
 */
final class ScheduleScanReminder implements ScheduleReminder {
    private static final long serialVersionUID = -3927376334169363810L;

    @Override
    public void onFire(Context context, int taskId, ScheduleCallback schedule) {
        final String TAG = "ScheduleScanReminder";
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "fire the ap schedule scan! schedule is " + new TaskScheduler(context).getSchedule("mfe.schedule.ap.oss_scan"));
        }
        
        // elapsedRealtime counts milliseconds since boot, including deep sleep. 1080000 ms is 18 ×
        // 60 × 1000, the 18 minutes named above.
        long curRTCTime = SystemClock.elapsedRealtime();
        /* skip the very early termination */
        if (curRTCTime <= 1080000) {
            // The delay is counted from now, not from the 18-minute mark. A firing at 5 minutes
            // after boot comes back at 23 minutes.
            schedule.onPostpone(1080000);
            return;
        }
        
        /* check the screen and record the scan states. */
        AppPrivacyConfig apConfig = AppPrivacyConfig.getInstance(context);
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        
        // This is checked before the screen state. Any firing that finds the pre-trigger flag set,
        // including the 5-minute re-check below, clears all three flags and waits for the next
        // regular schedule without scanning.
        if (apConfig.isPreTriggered() == true) { /* preset trigger */
            apConfig.setPreTriggered(false);
            apConfig.setMissed(false);
            apConfig.setRetry(false);
            schedule.onFinish();
        } else if (isScreenOn == false) {
            
            apConfig.setMissed(false);
            
            if (apConfig.isRetry() == true) {
                apConfig.setPreTriggered(false);
                
                /* screen off, and it is re-try */
                OssScanCallback callback = new OssScanCallback(context);
                // When startScan returns null, the callback never gets onFinish, so it is released
                // here to drop the alive lock taken in its constructor.
                if (FullScanManager.getInstance(context).startFullScan(2, callback) == null) {
                    callback.release();
                }
                schedule.onFinish();
                Logger.debug(TAG, "screen off, and it is retry, start AP schedule scan");
            } else {
                apConfig.setPreTriggered(true);
                /* do not start the scan yet */
                schedule.onPostpone(5 * 60 * 1000);    /* set next check during 5 min */
                Logger.debug(TAG, "screen off, retry AP schedule scan later");
            }
        } else {    /* screen on, lazy mode*/
            Logger.debug(TAG, "screen on, do not start AP schedule scan, set it to be missed");
            apConfig.setMissed(true);
            apConfig.setPreTriggered(false);
            
            schedule.onFinish();
        }
        
        // This logs after the branch, so the output shows the flags as this firing left them.
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "AP OSS missed state: " + apConfig.isMissed());
            Logger.debug(TAG, "AP OSS retry state: " + apConfig.isRetry());
            Logger.debug(TAG, "AP OSS pre-trigger state: " + apConfig.isPreTriggered());
        }
    }
    
    /**
     * Callback of AP scheduled scan.
     */
    public static final class OssScanCallback implements PrivacyScanMgr.PrivacyFullScanListener {
        private final AliveLock aliveLock;
        private final Context appContext;
        
        /**
         * The alive lock is acquired at construction. Each instance must reach release() once,
         * either through onFinish or from the caller when the scan does not start.
         */
        public OssScanCallback(Context context) {
            aliveLock = new AliveLockManagerDelegate(context).acquireAliveLock(ScheduleScanReminder.class.getSimpleName());
            aliveLock.acquireWakeLock(context, 1, 30 * 60 * 1000);
            
            appContext = context.getApplicationContext();
        }
        
        @Override
        public void onReputationReceived(PrivacyReputation report, int recRequests, int totalRequests) {
        }
        
        @Override
        public void onStart() {
            Logger.debug(ScheduleScanReminder.class.getSimpleName(), "OSS started.");
        }
        
        @Override
        public void onFinish(int type, FullScanStatistics metrics) {
            Logger.debug(ScheduleScanReminder.class.getSimpleName(), "OSS finished.");
            release();
        }

        /**
         * This unregisters from scan type 2, the type the scan was started with, before dropping
         * the lock.
         */
        public void release() {
            FullScanManager.getInstance(appContext).unregisterListener(2, this);
            aliveLock.release(appContext);
        }
        
    }
}
