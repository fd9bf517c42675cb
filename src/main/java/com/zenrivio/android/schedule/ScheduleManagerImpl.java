/*
 * Keeps named schedule entries, persists them in a SQLite-backed store, and runs an entry's
 * executor when every tracker accepts one of its next trigger points. Work is posted through
 * runDelayed onto executor: set, tracker callbacks, task callbacks and time changes all end in
 * scheduleTask, onMomentTriggered or onTaskFinished. An entry goes from idle, to having moments
 * computed from its trigger and last run time, to running after claimExecutor, and back when its
 * TaskCallback reports finish or postpone. Entry fields change under lock. An entry counts only
 * while it is the exact object mapped for its uri, so posted work for a deleted or reset entry is
 * dropped.
 */
package com.zenrivio.android.schedule;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.zenrivio.android.alivelock.AliveTask;
import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.android.framework.GenericDelegable;
import com.zenrivio.android.utils.SQLitePersistableStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

@Deprecated
public class ScheduleManagerImpl extends GenericDelegable implements ScheduleManager {
    private final Executor executor;
    private final Object lock = new Object();
    /**
     * Maps each uri to its entry; isRegistered compares against this map by identity.
     */
    private final ConcurrentMap<String, ScheduleEntry> entries = new ConcurrentHashMap<>();
    /**
     * Filled by initialize; checkTrackers consults the trackers in the order they were added.
     */
    private final Collection<TriggerTracker> trackers = new ArrayList<>();
    private SQLitePersistableStore<ScheduleEntry> store;
    private TimeCoordinator timeCoordinator;

    public ScheduleManagerImpl(Context context) {
        super(context);
        executor = BackgroundWorker.newPrivatePriorityExecutor(1, "ScheduleManagerImpl");
    }

    /**
     * A null snapshot means no change, so repeated broadcasts for one change do nothing more.
     * Otherwise every entry is rescheduled with fresh moments, and only then does the snapshot
     * become the new baseline.
     */
    private void handleTimeChanged() {
        TimeCoordinator.TimeSnapshot snapshot = timeCoordinator.captureSnapshot();
        if (snapshot == null) {
            return;
        }

        Tracer.d("ScheduleManagerImpl", "Time changed.");
        for (ScheduleEntry entry : entries.values()) {
            scheduleTask(entry, true);
        }
        timeCoordinator.saveSnapshot(snapshot);
    }

    private void forceTask(ScheduleEntry entry, ScheduleExecutor executor) {
        if (Tracer.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Tracer.d("ScheduleManagerImpl", "Forcing task: " + entry);
        }
        // The executor gets the current retry count, and the callback is tied to this entry so its
        // result reaches onTaskFinished.
        executor.force(getContext(), entry.retries, new TaskCallback(entry));
    }

    private boolean isRegistered(ScheduleEntry entry) {
        // Identity, not equality: false once the uri was deleted or reset, even if a new entry was
        // later set under the same uri.
        return entry == entries.get(entry.uri);
    }

    private boolean isMomentPending(ScheduleEntry entry, TriggerPoint moment) {
        Collection<TriggerPoint> momentsInTransition = entry.moments.get();
        // A tracker callback counts only if the moment is still in the entry's current set;
        // moments replaced by a recompute or cleared after a run are ignored.
        return momentsInTransition != null && momentsInTransition.contains(moment) && isRegistered(entry);
    }

    /**
     * Results are applied on executor, not on the caller's thread, with a delay of 100 handed to
     * runDelayed.
     */
    private void postTaskFinished(final ScheduleEntry entry, final boolean succeeded, final long delay) {
        runDelayed(new TraceableRunnable("ScheduleManagerImpl", "onTaskFinished") {
            @Override
            public void run() {
                onTaskFinished(entry, succeeded, delay);
            }
        }, 100);
    }

    private void postMomentTriggered(final ScheduleEntry entry, final TriggerPoint moment) {
        runDelayed(new TraceableRunnable("ScheduleManagerImpl", "onTaskMomentTriggered") {
            @Override
            public void run() {
                onMomentTriggered(entry, moment);
            }
        }, 100);
    }

    private void postMomentsTriggered(final Collection<Pair<ScheduleEntry, TriggerPoint>> moments) {
        runDelayed(new TraceableRunnable("ScheduleManagerImpl", "onTaskMomentTriggered") {
            @Override
            public void run() {
                for (Pair<ScheduleEntry, TriggerPoint> moment : moments) {
                    onMomentTriggered(moment.first, moment.second);
                }
            }
        }, 100);
    }

    private void postTimeChanged() {
        runDelayed(new TraceableRunnable("ScheduleManagerImpl", "onTimeChanged") {
            @Override
            public void run() {
                handleTimeChanged();
            }
        }, 400);
    }

    /**
     * Every tracker must accept the moment. On success, the entry is removed from all trackers so
     * its other moments stop waiting, it is marked running, and its executor is returned.
     * Otherwise null is returned and the refusing tracker keeps the moment pending.
     */
    private ScheduleExecutor claimExecutor(ScheduleEntry entry, TriggerPoint moment) {
        if (!checkTrackers(entry, moment)) {
            return null;
        }

        notifyTrackers(entry);
        entry.running = true;
        return entry.executor.get();
    }

    /**
     * Called only when moments is non-null. Example: with moments A and B, if TimeTracker refuses
     * A, the later trackers get cancelMoment for A. B is then checked from the first tracker, and
     * if all accept, the entry runs for B and notifyTrackers drops A from TimeTracker.
     */
    private ScheduleExecutor claimFirstExecutor(ScheduleEntry entry) {
        for (TriggerPoint moment : entry.moments.get()) {
            ScheduleExecutor executor = claimExecutor(entry, moment);
            if (executor != null) {
                return executor;
            }
        }
        return null;
    }

    private void runDelayed(Runnable runnable, int delayInMills) {
        // Every posted job goes to executor wrapped in an AliveTask together with its delay and
        // 5000L.
        executor.execute(new AliveTask(getContext(), runnable, delayInMills, 5000L));
    }

    private void scheduleTask(ScheduleEntry entry, boolean snapshotChanged) {
        if (Tracer.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Tracer.d("ScheduleManagerImpl", "Scheduling task(reset = " + snapshotChanged + "): " + entry);
        }

        ScheduleExecutor executor = null;
        ScheduleTrigger trigger = null;
        boolean refreshMoments;
        synchronized (lock) {
            if (!isRegistered(entry)) {
                return;
            }

            // A running entry is rescheduled by onTaskFinished when its run ends. On a time change
            // its moments are cleared here, so that reschedule computes fresh ones.
            if (entry.running) {
                if (snapshotChanged) {
                    notifyTrackers(entry);
                    entry.moments.set(null);
                    store.save(entry);
                }
                return;
            }

            // Moments are recomputed after a time change or when none are stored, as after a
            // success or a set; otherwise the stored moments are checked again.
            refreshMoments = snapshotChanged || entry.moments.get() == null;
            if (refreshMoments) {
                trigger = entry.trigger.get();
            } else {
                executor = claimFirstExecutor(entry);
            }
        }

        // The next trigger points are computed outside the lock and applied only if the entry is unchanged.
        if (refreshMoments) {
            Collection<TriggerPoint> moments = trigger.getNextTriggerPoint(getContext(), entry.last);
            synchronized (lock) {
                // A set or delete between the two locked sections changes the trigger or the
                // registration, and the computed moments are then discarded.
                if (isRegistered(entry) && trigger.equals(entry.trigger.get())) {
                    entry.moments.set(moments);
                    // Latency and retries restart at 0 for a new set of moments.
                    entry.latency = 0;
                    entry.retries = 0;
                    store.save(entry);

                    executor = claimFirstExecutor(entry);
                }
            }
        }

        // The task is started outside the lock.
        if (executor != null) {
            forceTask(entry, executor);
        }
    }

    private void onMomentTriggered(ScheduleEntry entry, TriggerPoint moment) {
        ScheduleExecutor executor = null;
        synchronized (lock) {
            // Ignored if the entry is already running or the moment is stale.
            if (!entry.running && isMomentPending(entry, moment)) {
                executor = claimExecutor(entry, moment);
            }
        }

        if (executor != null) {
            forceTask(entry, executor);
        }
    }

    private void onTaskFinished(ScheduleEntry entry, boolean succeeded, long delay) {
        if (Tracer.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Tracer.d("ScheduleManagerImpl", "Task execution finished(succeeded = " + succeeded + ", delay = " + delay + "): " + entry);
        }

        synchronized (lock) {
            // Results for an entry that is not running or no longer registered are dropped.
            if (!entry.running || !isRegistered(entry)) {
                return;
            }

            // Success records the run time, which feeds the next getNextTriggerPoint call, and
            // clears moments so they are recomputed. A postpone keeps the moments and sets latency
            // to now plus the delay, e.g. 1,000,000 + 60,000 = 1,060,000, which TimeTracker uses
            // as the earliest start.
            if (succeeded) {
                entry.last = System.currentTimeMillis();
                entry.executions++;
                entry.moments.set(null);
            } else {
                entry.latency = System.currentTimeMillis() + delay;
                entry.retries++;
            }

            store.save(entry);
            entry.running = false;
        }
        // Runs after the lock is released: it recomputes after a success and rechecks the stored
        // moments after a postpone.
        scheduleTask(entry, false);
    }

    private void restoreSchedules() {
        // Waits for framework initialization on executor, where initialize posted this job.
        Framework.getInstance(getContext()).waitUntilInitialized();
        TimeCoordinator.TimeSnapshot snapshot = timeCoordinator.captureSnapshot();
        for (ScheduleEntry entry : entries.values()) {
            // Every stored entry is scheduled, and moments are recomputed only when the time
            // baseline changed.
            scheduleTask(entry, snapshot != null);
        }

        if (snapshot != null) {
            timeCoordinator.saveSnapshot(snapshot);
        }
    }

    /**
     * After the first refusal, the remaining trackers are not asked and get cancelMoment instead,
     * so they hold nothing for that moment. Trackers earlier in the list keep whatever they
     * recorded while accepting.
     */
    private boolean checkTrackers(ScheduleEntry entry, TriggerPoint moment) {
        boolean matched = true;
        for (TriggerTracker tracker : trackers) {
            if (matched) {
                matched = tracker.checkMoment(entry, moment);
            } else {
                tracker.cancelMoment(entry, moment);
            }
        }

        return matched;
    }

    private void notifyTrackers(ScheduleEntry entry) {
        for (TriggerTracker tracker : trackers) {
            tracker.removeEntry(entry);
        }
    }

    @Override
    public void delete(String uri) {
        if (Tracer.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Tracer.d("ScheduleManagerImpl", "delete(" + uri + ")");
        }

        // Returns early when initializationCheck fails.
        if (!initializationCheck(true)) {
            return;
        }

        synchronized (lock) {
            // Removing from the map first makes any posted work for this entry drop out through
            // isRegistered.
            ScheduleEntry entry = entries.remove(uri);
            if (entry != null) {
                notifyTrackers(entry);
                store.delete(entry);
            }
        }
    }

    @Override
    public Schedule get(String uri) {
        if (!initializationCheck(true)) {
            return null;
        }

        synchronized (lock) {
            ScheduleEntry entry = entries.get(uri);
            if (entry != null) {
                // Returns a new Schedule built from the entry's fields, not the entry itself.
                return new Schedule(entry.uri, entry.trigger.get(), entry.executor.get(), entry.last, entry.executions);
            } else {
                return null;
            }
        }
    }

    @Override
    public void initialize() {
        // Trackers and the store are set up before restoreSchedules is posted, since scheduling
        // consults both.
        timeCoordinator = new TimeCoordinator(getContext(), new TimeChangeHandler());

        final TriggerHandler triggerListener = new TriggerHandler();
        trackers.add(new TimeTracker(getContext(), triggerListener));
        trackers.add(new InactivityTracker(getContext(), triggerListener));
        trackers.add(new DeviceEventTracker(getContext(), triggerListener));
        trackers.add(new ConnectivityTracker(getContext(), triggerListener));

        store = new SQLitePersistableStore<>(getContext(), ScheduleEntry.class);
        for (ScheduleEntry entry : store.getAll(new ScheduleEntry(null))) {
            entries.put(entry.uri, entry);
        }

        // Stored entries are rescheduled on executor after a delay of 800.
        runDelayed(new TraceableRunnable("ScheduleManagerImpl", "initialize") {
            @Override
            public void run() {
                restoreSchedules();
            }
        }, 800);
        super.initialize();
    }

    @Override
    public void reset() {
        if (initializationCheck(true)) {
            synchronized (lock) {
                if (!entries.isEmpty()) {
                    for (ScheduleEntry entry : entries.values()) {
                        notifyTrackers(entry);
                    }
                    entries.clear();
                    store.clear();
                }
            }
        }
        super.reset();
    }

    @Override
    public void set(String uri, ScheduleTrigger schedule, ScheduleExecutor executor) {
        if (Tracer.isLoggable("ScheduleManagerImpl", Log.DEBUG)) {
            Tracer.d("ScheduleManagerImpl", "set(" + uri + ", " + schedule + ", " + executor + ")");
        }

        if (!initializationCheck(true)) {
            return;
        }

        synchronized (lock) {
            ScheduleEntry entry = entries.get(uri);
            // A new entry starts with last set to now, so its first moments are computed from the
            // time of set.
            if (entry == null) {
                entry = new ScheduleEntry(uri);
                entry.last = System.currentTimeMillis();
                entries.put(uri, entry);
            } else {
                // An existing entry keeps its object, counters and last time; its tracker state
                // and moments are dropped so the new trigger takes effect.
                notifyTrackers(entry);
                entry.moments.set(null);
            }
            entry.executor.set(executor);
            entry.trigger.set(schedule);
            store.save(entry);

            // A running entry is rescheduled by onTaskFinished when its run ends.
            if (!entry.running) {
                final ScheduleEntry captured = entry;
                runDelayed(new TraceableRunnable("ScheduleManagerImpl", "set") {
                    @Override
                    public void run() {
                        scheduleTask(captured, false);
                    }
                }, 100);
            }
        }
    }

    @Override
    public String getName() {
        return "mfe.schedule";
    }

    private class TaskCallback implements ScheduleCallback {
        /**
         * Cleared on the first report, so only one call of onFinish or onPostpone reaches
         * onTaskFinished.
         */
        private final AtomicReference<ScheduleEntry> pendingTask;

        private TaskCallback(ScheduleEntry entry) {
            pendingTask = new AtomicReference<>(entry);
        }

        @Override
        public void onFinish() {
            ScheduleEntry entry = pendingTask.getAndSet(null);
            if (entry != null) {
                postTaskFinished(entry, true, 0);
            }
        }

        @Override
        public void onPostpone(long delayInMills) {
            ScheduleEntry entry = pendingTask.getAndSet(null);
            if (entry != null) {
                postTaskFinished(entry, false, delayInMills);
            }
        }
    }

    private class TimeChangeHandler implements TimeCoordinator.TimeChangeListener {
        @Override
        public void onTimeChanged() {
            postTimeChanged();
        }
    }

    private class TriggerHandler implements TriggerTracker.TriggerListener {
        @Override
        public void onMomentTriggered(ScheduleEntry entry, TriggerPoint moment) {
            postMomentTriggered(entry, moment);
        }

        @Override
        public void onMomentsTriggered(Collection<Pair<ScheduleEntry, TriggerPoint>> moments) {
            postMomentsTriggered(moments);
        }
    }
}
