/*
 * Carries out two scheduled jobs, a background scan of apps and shared storage and a signature
 * update, and keeps their schedules in line with the settings. reschedule reads the SETTINGS
 * switches, intervals and times from ConfigStore. It then registers or cancels the "vsm.oss" and
 * "vsm.osu" tasks with ScheduleScanReminder and ScheduleUpdateReminder as handlers. scheduleScan
 * and scheduleUpdate start their jobs through managers of VirusScanManager and call the given
 * ScheduleCallback when the job ends or could not start. The scan also saves its finish time in
 * vsm.prefs, which getNextScanTime reads.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Environment;

import app.manager.ScanEngine;
import app.manager.UpdateManager;
import app.manager.VirusScanManager;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.storage.PrefsReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs the scheduled scan (all apps and the shared storage) and the scheduled signature update
 * when their schedules fire, and keeps when they ran.
 */
public final class ScanTimeHelper {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 3600L * 1000L;
    private static ScanTimeHelper instance;
    private final Context context;

    private ScanTimeHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The helper of this process's application (a new application gets its own). */
    public static synchronized ScanTimeHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ScanTimeHelper(context);
        }
        return instance;
    }

    /**
     * Null when VirusScanManager has no instance or no manager of that name; the callers then
     * start nothing and finish at once.
     */
    private Object manager(String type) {
        VirusScanManager vsm = VirusScanManager.getInstance(context);
        return vsm == null ? null : vsm.getManager(type);
    }

    /**
     * Sets the scheduled scan ("vsm.oss") and update ("vsm.osu") from the configuration's
     * SETTINGS Oss and Osu values (switch on by default, interval in days, trigger time in seconds
     * after midnight, as the settings screens store it), or cancels the one whose switch is off.
     */
    public void reschedule() {
        ConfigStore cfg = ConfigStore.getInstance(context);
        TaskScheduler scheduler = new TaskScheduler(context);
        if (cfg.getBoolean("SETTINGS", "OssSwitch", true)) {
            // The trigger time is stored in seconds and given to DailyTrigger in milliseconds, so
            // 7200 becomes 7,200,000; the 1000L multiplier makes the product a long. An unset
            // switch counts as on, interval 1 and time 0.
            scheduler.schedule("vsm.oss", new DailyTrigger(cfg.getInt("SETTINGS", "OssInterval", 1),
                    cfg.getInt("SETTINGS", "OssTriggerTime", 0) * 1000L), new ScheduleScanReminder());
        } else {
            // Cancelling when the switch is off removes a schedule set earlier, so turning a
            // switch off takes effect on the next reschedule.
            scheduler.cancel("vsm.oss");
        }
        if (cfg.getBoolean("SETTINGS", "OsuSwitch", true)) {
            scheduler.schedule("vsm.osu", new DailyTrigger(cfg.getInt("SETTINGS", "OsuInterval", 1),
                    cfg.getInt("SETTINGS", "OsuTriggerTime", 0) * 1000L), new ScheduleUpdateReminder());
        } else {
            scheduler.cancel("vsm.osu");
        }
    }

    /** When the next scheduled scan is due: a day after the last one (now when none ran). */
    public long getNextScanTime() {
        long last = PrefsReader.getInstance(context).getLong("oss_last_scan_time", 0);
        // For example, a last scan saved at 1,000,000 gives 87,400,000. With no saved time, the
        // next scan is due now.
        return last == 0 ? System.currentTimeMillis() : last + DAY;
    }

    public void scheduleScan(int due, final ScheduleCallback callback) {
        ScanEngine engine = (ScanEngine) manager("sdk:DeviceScanMgr");
        ScanEngine.ScanTask2 task = null;
        if (engine != null) {
            McsObjectScanner scanner = new McsObjectScanner(context);
            // The scan covers installed apps and everything under the external storage root, with
            // one engine scanner for both.
            List<ContentEnumerator> contents = Arrays.<ContentEnumerator>asList(new ApplicationEnumerator(context, false),
                    new FileEnumerator(context, Environment.getExternalStorageDirectory().getPath()));
            task = engine.startBackgroundScan(new ScanEngine.ScanRequest(null,
                    Collections.<ObjectScanner>singletonList(scanner), contents), new ScanEngine.ScanListener() {
                        public void onScanStarted(ScanEngine.ScanTask2 task) {
                        }

                        // Only completion is acted on. Each threat of each infected object goes to
                        // ThreatManager, then the finish time is saved for getNextScanTime, and
                        // only then is the callback told the job is done.
                        public void onScanCompleted(ScanEngine.ScanTask2 task, int code, List<InfectedObj> res) {
                            for (InfectedObj obj : res) {
                                for (Threat t : obj.getThreats()) {
                                    ThreatManager.getInstance().reportThreat(t);
                                }
                            }
                            PrefsReader.getInstance(context).transaction()
                                    .putLong("oss_last_scan_time", System.currentTimeMillis()).commit();
                            callback.onFinish();
                        }

                        public void onScanStopped(ScanEngine.ScanTask2 task) {
                        }

                        public void onObjectError(ScanEngine.ScanTask2 task, ScanObj obj, int err) {
                        }

                        public void onObjectScanned(ScanEngine.ScanTask2 task, ScanObj obj) {
                        }

                        public void onInfectedObject(ScanEngine.ScanTask2 task, InfectedObj infectObj) {
                        }
                    });
        }
        // task is still null when the engine is missing or returned no task; calling onFinish here
        // means the callback is still called when no scan runs.
        if (task == null) {
            callback.onFinish();
        }
    }

    public void scheduleUpdate(int due, final ScheduleCallback callback) {
        UpdateManager updater = (UpdateManager) manager("sdk:McsUpdateMgr");
        PrefsReader prefs = PrefsReader.getInstance(context);
        UpdateManager.UpdateTask2 task = null;
        if (updater != null) {
            // The request takes the two URLs and the peg number stored under the mcs. keys of
            // vsm.prefs; any that is not saved is passed as null.
            task = updater.startUpdate(new UpdateManager.UpdateRequest(2, null,
                    prefs.getString("mcs.uv_dat_url", null), prefs.getString("mcs.ml_dat_url", null),
                    prefs.getString("mcs.peg_number", null), null, null, false, 0), new UpdateManager.UpdateCallback() {
                        public void onUpdateStarted(UpdateManager.UpdateTask2 task) {
                        }

                        public void onUpdateProgress(McsUpdate.Status status) {
                        }

                        // A finished update and a cancelled one both end the scheduled job;
                        // progress is ignored.
                        public void onUpdateFinished(UpdateManager.UpdateTask2 task, McsUpdate.Result result) {
                            callback.onFinish();
                        }

                        public void onUpdateCancelled(UpdateManager.UpdateTask2 task) {
                            callback.onFinish();
                        }
                    });
        }
        // As with the scan, the callback runs at once when no update task started.
        if (task == null) {
            callback.onFinish();
        }
    }
}
