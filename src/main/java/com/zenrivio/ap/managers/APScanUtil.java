/*
 * Tracks the progress of one scan scope and reports it to listeners as a single percent, with 25
 * points for preparing and 75 for scanning. ScanStageMonitor registers itself for scan callbacks
 * and seeds its counts from the stored cloud scan stats. Each callback updates the counts under
 * the monitor's lock and queues a ScanProgress snapshot. Queued snapshots reach weakly held
 * listeners through the background handler, either all at once or one per tick while the progress
 * ticker paces them. Refresher merges repeated refresh requests into one posted run of an action.
 */
package com.zenrivio.ap.managers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanInfo;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanStats;
import com.zenrivio.AppPrivacy.data.CloudScanStore;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.utils.Ticker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class APScanUtil {

    /**
     * Stages as ScanProgress scores them: only Preparing uses its own preparing count, and every
     * other stage counts the full 25 preparing points.
     */
    public static enum ScanStage {
        Preparing,
        Prepared,
        Scanning,
        Finished
    }

    /**
     * Immutable copy of a monitor's counts at one moment, so listeners on another thread never see
     * later changes.
     */
    public static class ScanProgress {
        private final int current;
        private final int total;
        private final String appName;
        private final int preparingProgress;
        private final ScanStage stage;

        private ScanProgress(ScanStage stage, int preparing, int current, int total, String appName) {
            this.preparingProgress = preparing;
            this.current = current;
            this.total = total;
            this.appName = appName;
            this.stage = stage;
        }

        /**
         * Uses only current, which stays consistent with equals because equal snapshots always
         * share current.
         */
        @Override
        public int hashCode() {
            return current;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof ScanProgress) {
                ScanProgress that = (ScanProgress) o;
                return that.preparingProgress == this.preparingProgress
                        && that.current == this.current
                        && that.total == this.total
                        && that.stage == this.stage
                        && TextUtils.equals(that.appName, this.appName);
            }
            return false;
        }

        /**
         * Example: Scanning with current 30 of total 120 gives 25 + 30*75/120 = 25 + 18 = 43, and
         * Finished always gives 25 + 75 = 100.
         */
        public int getPercent() {
            return this.getPreparingPercent() + this.getScanPercent();
        }

        public int getMaxPercent() {
            return 100;
        }

        public int getCurrent() {
            return this.current;
        }

        public int getScanPercent() {
            if (this.stage == ScanStage.Scanning) {
                if (total == 0) {
                    return 0;
                }
                // Multiplies before dividing so integer division truncates only once; a zero total
                // above avoids division by zero.
                return current * 75 / total;
            }
            if (this.stage == ScanStage.Finished) {
                return 75;
            }
            return 0;
        }

        /**
         * 获取准备阶段的百分比
         */
        public int getPreparingPercent() {
            // During Preparing the raw count is the percent, which advancePreparing keeps at or
            // below 25; later stages count preparing as complete.
            if (this.stage == ScanStage.Preparing) {
                return this.preparingProgress;
            }

            return 25;
        }

        public String getAppName() {
            return this.appName;
        }

        public ScanStage getStage() {
            return this.stage;
        }

    }

    /**
     * Called on the background handler's thread, not the thread that reported the scan event.
     */
    public static interface ProgressListener {
        public void onProgress(ScanProgress progress);
    }

    /**
     * Merges refresh requests: pending is true from scheduling until the task starts, so extra
     * requests in that window add no runs.
     */
    public static class Refresher {
        private AtomicBoolean pending = new AtomicBoolean(false);
        private Runnable action;
        private Runnable task = new RefreshTask();

        private class RefreshTask implements Runnable {

            @Override
            public void run() {
                // Clears the flag before running the action, so a refresh requested while the
                // action runs schedules a new run instead of being lost.
                if (pending.compareAndSet(true, false)) {
                    action.run();
                }
            }
        }

        public Refresher(Runnable action) {
            this.action = action;
        }

        public void refresh(boolean now) {
            if (now) {
                this.refreshNow();
            } else {
                this.refreshDelayed(0);
            }
        }

        public void refreshNow() {
            // If a delayed run is already pending, it is removed and posted again without delay,
            // and the flag stays true throughout.
            if (!this.pending.compareAndSet(false, true)) {
                TaskRunner.remove(task);
            }

            TaskRunner.post(task);
        }

        public void refreshDelayed(int delay) {
            // A delayed request while a run is pending is dropped, so the pending run keeps its
            // original time.
            if (this.pending.compareAndSet(false, true)) {
                TaskRunner.postDelayed(task, delay);
            }
            else {
                Logger.debug("Refresher", "need not refresh, because refresh is scheduled.");
            }
        }
    }

    public static class ScanStageMonitor implements AppPrivacyManager.ScanListener {
        private Context context;
        private int scopeId;
        private Handler handler = BackgroundExecutor.getHandler();
        /**
         * Holds snapshots not yet delivered; callbacks add to it under the lock and dispatchNext
         * takes from it.
         */
        private volatile Queue<ScanProgress> progressQueue = new LinkedList<ScanProgress>();
        private int preparingProgress = 0;
        /**
         * Last delivered snapshot, which getProgress returns; it lags snapshot() while the queue
         * still holds items.
         */
        private volatile ScanProgress currentProgress;
        private Ticker preparingTimer = new PreparingTicker();
        private Ticker progressTimer = new ProgressTicker();

        /**
         * Starts as Finished, so with no stored stats the monitor reports 100 percent until a scan
         * starts.
         */
        private ScanStage stage = ScanStage.Finished;
        private int current, total;
        private String appName;
        /**
         * Weak references let a listener that is never removed be collected; cleared entries are
         * dropped in removeListener.
         */
        private List<WeakReference<ProgressListener>> listeners = new ArrayList<WeakReference<ProgressListener>>();

        public ScanStageMonitor(Context context, int taskId) {
            this.init(context, taskId);
        }

        private void init(Context context, int taskId) {
            // Keeps the application context rather than the caller's, because the monitor
            // registers itself with the manager.
            this.context = context.getApplicationContext();
            this.scopeId = taskId;
            AppPrivacyManager.getInstance(this.context).addScanListener(this);
            loadCloudScanInfo();
        }

        private synchronized void loadCloudScanInfo() {
            CloudScanInfo csi = CloudScanStore.getInstance(context).getCloudScanInfo(scopeId);
            if (csi != null) {
                CloudScanStats stats = csi.getStats();
                if (stats != null) {
                    // The scanned count is the sum of the three risk counts. Example: 3, 5 and 12
                    // with total 40 give current 20 and stage Scanning; a zero total or zero
                    // current gives Preparing; current equal to total leaves the stage unchanged.
                    int current = stats.getHighRiskCount() + stats.getMediumRiskCount() + stats.getLowRiskCount();
                    this.current = current;
                    int total = stats.getTotalCount();
                    this.total = total;
                    if (total == 0 || current == 0) {
                        this.setStage(ScanStage.Preparing);
                    } else {
                        if (current < total) {
                            this.setStage(ScanStage.Scanning);
                        }
                    }
                }
            }

            // Seeds currentProgress so getProgress has a value before anything is dispatched.
            this.currentProgress = this.snapshot();
        }

        private synchronized void updateTimers() {
            // The preparing ticker runs only while preparing, with at least one listener, below
            // the 25-point cap.
            if (this.getStage() == ScanStage.Preparing && this.listeners.size() > 0 && this.getPreparingProgress() < 25) {
                this.preparingTimer.start();
            } else {
                this.preparingTimer.stop();
            }

            // Example: 50 of 100 gives 0.5 with 50 left, so pacing can run; 90 of 100 reaches 0.9,
            // and 190 of 200 leaves only 10, so either stops it.
            float progress = this.total == 0 ? 0 : (float) this.current / this.total;
            int left = this.total - this.current;
            if (this.getStage() == ScanStage.Scanning && this.listeners.size() > 0 && progress < 0.9F && left > 16 && (this.isNetworkAvailable())) {
                this.progressTimer.start();
            } else {
                this.progressTimer.stop();
            }
        }

        private boolean isNetworkAvailable() {
            // With no context the network counts as unavailable, which keeps the progress ticker
            // stopped.
            return (this.context != null) ? new NetworkChecker(this.context).isAvailable(NetworkManager.Constraint.Any) : false;
        }

        public synchronized void addListener(ProgressListener listener) {

            if (Logger.isLoggable("ScanStageMonitor", Log.DEBUG)) {
                Logger.debug("ScanStageMonitor", "ListenersModify: addScanStegeListener:" + listener);
            }

            // Compares by identity, so adding the same listener again is ignored.
            for (WeakReference<ProgressListener> ref : this.listeners) {
                if (ref.get() == listener) {
                    if (Logger.isLoggable("ScanStageMonitor", Log.DEBUG)) {
                        Logger.debug("ScanStageMonitor", "add more than one listener" + listener);
                    }
                    return;
                }
            }

            this.listeners.add(new WeakReference<ProgressListener>(listener));
            // A new listener can start a ticker, since both tickers need at least one listener.
            this.onListenersChanged();
        }

        public ScanProgress snapshot() {
            synchronized (this) {
                return new ScanProgress(
                        this.stage,
                        this.preparingProgress,
                        this.current,
                        this.total,
                        this.appName);
            }
        }

        public ScanProgress getProgress() {
            synchronized (this) {
                return this.currentProgress;
            }
        }

        public synchronized void removeListener(ProgressListener listener) {
            if (Logger.isLoggable("ScanStageMonitor", Log.DEBUG)) {
                Logger.debug("ScanStageMonitor", "ListenersModify: removeScanStageListener:" + listener);
            }

            for (Iterator<WeakReference<ProgressListener>> it = this.listeners.iterator();it.hasNext();) {
                WeakReference<ProgressListener> ref = it.next();
                // Also removes references whose listener was already collected.
                if (ref.get() == listener || ref.get() == null) {
                    it.remove();
                }
            }

            this.onListenersChanged();
        }

        @Override
        public void onScanStart() {
            Logger.debug("ScanStageMonitor", "onScanStart...");
            // Resets the counts first; setStage then reevaluates the timers and may start the
            // preparing ticker.
            synchronized (this) {
                this.current = 0;
                this.total = 0;
                this.setPreparingProgress(0);
                this.setStage(ScanStage.Preparing);
                this.progressQueue.offer(this.snapshot());
                this.dispatchAll();
            }
        }

        public void advancePreparing() {
            synchronized (this) {
                // Driven once per second by the preparing ticker and stops at 25, where
                // getPreparingPercent hands over to the scan percent.
                if (this.getPreparingProgress() < 25 && this.getStage() == ScanStage.Preparing) {
                    this.setPreparingProgress(this.getPreparingProgress() + 1);
                    this.progressQueue.offer(this.snapshot());
                    this.dispatchAll();
                }
            }
        }

        @Override
        public void onScanProgress(int current, int total, String appName) {
            if (Logger.isLoggable("ScanStageMonitor", Log.DEBUG)) {
                Logger.debug("ScanStageMonitor", "onScanProgress... current = " + current + ", total = " + total + ", appName = " + appName);
            }

            // After finishing, late progress callbacks are ignored, so they cannot move the stage
            // back to Scanning.
            if (this.getStage() == ScanStage.Finished) {
                return;
            }

            synchronized (this) {
                this.current = current;
                this.total = total;
                this.appName = appName;
                this.setStage(ScanStage.Scanning);
                this.progressQueue.offer(this.snapshot());
                // Timers are reevaluated here because the stage may already be Scanning, so
                // setStage did not do it. This can start or stop pacing before dispatchAll decides
                // whether to drain the queue.
                this.updateTimers();
                this.dispatchAll();
            }
        }

        public void finish() {
            this.onScanFinish();
        }

        @Override
        public void onScanFinish() {
            Logger.debug("ScanStageMonitor", "onScanFinish...");
            synchronized (this) {
                // Queues and notifies only on a real change of stage, so repeated finish calls
                // notify once.
                if (this.setStage(ScanStage.Finished)) {
                    this.progressQueue.offer(this.snapshot());
                    this.dispatchAll();
                }
            }
        }

        /**
         * Takes one snapshot, makes it current and posts it to each live listener; returns false
         * on an empty queue, which ends the loop in dispatchAll.
         */
        private boolean dispatchNext() {
            synchronized (this) {
                final ScanProgress progress = this.progressQueue.poll();

                if (progress != null) {
                    this.currentProgress = progress;
                    if (Logger.isLoggable("ScanStageMonitor", Log.DEBUG)) {
                        Logger.debug("ScanStageMonitorNotify", "onScanProgress... " + currentProgress.getStage() + ": " + "current = " + currentProgress.current + ", total = " + currentProgress.total + ", appName = " + currentProgress.appName);
                    }

                    // 通过Handler分发
                    for (WeakReference<ProgressListener> ref : listeners) {
                        final ProgressListener listener = ref.get();
                        if (listener != null) {
                            // Each listener runs later on the handler thread, outside the
                            // monitor's lock, with the snapshot captured here.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onProgress(progress);
                                }
                            });
                        }
                    }

                    return true;
                }
            }

            return false;
        }

        private void dispatchAll() {
            // While the progress ticker runs, it delivers snapshots one per tick; otherwise the
            // whole queue is drained now.
            if (!this.progressTimer.isRunning()) {
                while (dispatchNext());
            }
        }

        private void setPreparingProgress(int value) {
            if (this.preparingProgress != value) {
                if (Logger.isLoggable("ScanStageMonitor", Log.DEBUG)) {
                    Logger.debug("ScanStageMonitor", "setPreparingProgress changed: " + this.preparingProgress + "---->" + value);
                }

                this.preparingProgress = value;
                this.onPreparingChanged();
            }
        }

        private ScanStage getStage() {
            return this.stage;
        }

        /**
         * Returns whether the stage changed. Each change reevaluates the timers, so callers must
         * hold the lock.
         */
        private boolean setStage(ScanStage stage) {
            if (this.stage != stage) {
                if (Logger.isLoggable("ScanStageMonitor", Log.DEBUG)) {
                    Logger.debug("ScanStageMonitor", "setScanStage: " + this.stage + "---->" + stage);
                }

                this.stage = stage;
                this.onStageChanged();
                return true;
            }

            return false;
        }

        private void onPreparingChanged() {
            this.updateTimers();
        }

        private void onStageChanged() {
            this.updateTimers();
        }

        private void onListenersChanged() {
            this.updateTimers();
        }

        private int getPreparingProgress() {
            return this.preparingProgress;
        }

        /**
         * Advances preparing by one point per tick, with a 1000 ms interval and the first tick one
         * interval after start.
         */
        private class PreparingTicker extends Ticker {
            public PreparingTicker() {
                interval = 1000;
            }

            @Override
            protected void onStart(Ticker.Scheduler task) {
                task.scheduleNext(interval);
            }

            @Override
            protected void onTick(Ticker.Scheduler task) {
                advancePreparing();
            }

            @Override
            protected void onStop(Ticker.Scheduler task) { }

        }

        /**
         * Spaces queued snapshots so a burst of scan callbacks appears to listeners as gradual
         * progress.
         */
        private class ProgressTicker extends Ticker {
            /**
             * Running total of time given out so far, which is split across all snapshots seen.
             */
            long budget = 0;
            long dispatched = 0;

            public ProgressTicker() {
                interval = 500;
            }

            @Override
            public void onStart(Scheduler task) {
                // Each start resets the budget to one interval and the count of delivered
                // snapshots to zero.
                this.budget = interval;
                this.dispatched = 0;
            }

            @Override
            protected void onTick(Scheduler task) {
                long ticks = 0;
                synchronized (ScanStageMonitor.this) {
                    if (dispatchNext()) {
                        this.dispatched += 1;
                    }

                    // Delivered plus still waiting, which is the number of snapshots the budget is
                    // shared over.
                    ticks = this.dispatched + progressQueue.size();
                }

                // Example: budget 500, one delivered and three waiting gives 500/4 = 125 ms and a
                // budget of 625. With none delivered and none waiting the delay is 500, and it is
                // never above 3000 or below 0.
                long delay = Math.max(Math.min(3000, ticks != 0 ? (int) ((float) this.budget / ticks) : 500), 0);
                task.scheduleNext(delay);
                this.budget += delay;
            }

            @Override
            protected void onStop(Scheduler task) {
                // Hands any snapshots still queued to dispatchAll when pacing ends, which drains
                // them once the ticker no longer reports running.
                dispatchAll();
            }

        }
    }
}
