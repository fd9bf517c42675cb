/*
 * Runs a set of scheduled tasks one after another on a single background thread, and wakes itself
 * with an alarm broadcast when the next task is not yet due. Tasks are added and removed by type
 * with a reference count. getNextDelay picks the task with the shortest remaining wait from its
 * frequency and the last run time kept in memory and in LastRunTimeStore. executeNextTask runs
 * every due task in turn, records run times, stops on a network error, then arms an alarm that
 * comes back through onReceive. getInstance must be called first, because it creates the shared
 * list, map and executor.
 */
package com.zenrivio.csp.common.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.utils.PurchaseCallback2;
import com.zenrivio.csp.common.utils.Tracer;
import com.zenrivio.csp.sdk.CspGeneralException;
import com.zenrivio.csp.utils.NetworkUtils;
import com.zenrivio.csp.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class CspScheduledTaskManager extends BroadcastReceiver {

    /**
     * Fair lock guarding the task list, nextTask and lastRunTimes between callers and the executor
     * thread; being reentrant lets executeTask call removeTask while executeNextTask holds it.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private static final String LOG_TAG = "CspScheduledTaskManager";
    private static   CspScheduledTaskManager instance = null;
    /**
     * Set as a side effect of getNextDelay and read by executeNextTask and the log line in
     * scheduleAlarm.
     */
    private static ScheduledTask nextTask = null;
    private static ArrayList<ScheduledTask> tasks = null;
    /**
     * Task name to last run time as returned by TimeUtils.getCurrentTime; replaced wholesale by
     * loadLastRunTimes.
     */
    private static HashMap<String, Long> lastRunTimes = null;
    private static ExecutorService executor ;

    /**
     * The first call creates the instance together with the shared collections and a one-thread
     * executor, so queued runs never overlap; stop nulls the instance so a later call rebuilds
     * everything.
     */
    public static CspScheduledTaskManager getInstance() {
        if(instance == null) {
            instance = new CspScheduledTaskManager();
            tasks = new ArrayList<>();
            lastRunTimes = new HashMap<>();
            executor = Executors.newFixedThreadPool(1);
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the scheduler action set by scheduleAlarm triggers a run; any other broadcast is
        // ignored.
        if (intent == null || intent.getAction() == null
                || intent.getAction().compareTo("com.zenrivio.csp.intent.action.SCHEDULER") != 0) {
            return;
        }

        Tracer.debug(LOG_TAG, "execute next task if any");
        executeNextTaskAsync(context, intent);

    }

    /**
     * Reloads the persisted run times before running, so due times carry over from earlier runs.
     */
    public void restart(Context context, Intent intent) {
        loadLastRunTimes(context);
        executeNextTaskAsync(context, intent);
    }

    /**
     * Cancels the alarm first so no broadcast arrives after the tasks are cleared and the executor
     * is shut down.
     */
    public void stop(Context context, Intent intent) {
        cancelAlarm(context, intent);
        clearTasks();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        instance = null;
    }

    /**
     * Returns the shortest remaining wait and stores its task in nextTask. For example, repeating
     * A with frequency 60 last run 20 ago gives 40, and non-repeating B with frequency 30 gives
     * 30, so the result is 30 with nextTask B. With no usable task it returns 0 and nextTask is
     * null.
     */
    public long getNextDelay() {
        if (null == tasks) {
            return 0;
        }

        ScheduledTask bestFoundSoFar = null;
        long bestTimeFoundSoFar = 0;
        for (ScheduledTask task : tasks) {
            long toWait = task.getFrequency();

            if (toWait < 0) {
                Tracer.debug(LOG_TAG, "Ignoring task="+task.getTaskName()+", freq="+toWait);
                continue;
            } else if (toWait == 0) {
                bestFoundSoFar = task;
                bestTimeFoundSoFar = toWait;
                break;
            }
            //No need to check last execution times for non-repeating tasks
            if (task.isRepeating() ) {
                String tn = task.getTaskName();

                //Skip repeating tasks that have no recorded run time
                if(lastRunTimes.get(tn) == null) {
                    continue;
                }

                long last = lastRunTimes.get(tn);
                //If last run time not zero, check whether time is elapsed or not
                if (last != 0) {
                    long now = TimeUtils.getCurrentTime();
                    long sinceLast = now - last;
                    // Overdue tasks become due now; otherwise the wait shrinks by the elapsed
                    // time, e.g. frequency 60 and 45 elapsed leaves 15.
                    if (sinceLast > toWait) {
                        toWait = 0;
                    } else {
                        toWait = toWait -sinceLast;
                    }
                }
            }
            // A best time of 0 doubles as "nothing chosen yet", which works because a real 0 ends
            // the loop just below.
            if (0 == bestTimeFoundSoFar) {
                bestFoundSoFar = task;
                bestTimeFoundSoFar = toWait;
            } else if (toWait < bestTimeFoundSoFar) {
                bestFoundSoFar = task;
                bestTimeFoundSoFar = toWait;
            }
            if (bestTimeFoundSoFar == 0) {
                break;
            }
        }
        nextTask = bestFoundSoFar;
        return bestTimeFoundSoFar;
    }

    /**
     * Increments the run count whatever the outcome; only a network error is thrown, so the caller
     * can stop the whole batch.
     */
    public void executeTask(Context context, ScheduledTask nextTask) throws CspGeneralException {
        if(nextTask == null) {
            return;
        }
        Tracer.debug(LOG_TAG, "Launching task " + nextTask.getTaskName());
        ETaskStatus rc = nextTask.execute();
        nextTask.setRunCount(nextTask.getRunCount() + 1);
        if (rc == ETaskStatus.TaskRemove) {
            // Drops one reference, so the task stays scheduled while other references remain.
            removeTask(nextTask.getTaskType());
        } else if (rc == ETaskStatus.NetworkError) {
            //There is a network error, there is no need to proceed further and try to execute rest of the tasks
            throw new CspGeneralException("Network Error while executing task", "Network Error while executing task, there is not need to proceed further now");
        } else if (rc == ETaskStatus.TaskSucceeded || rc == ETaskStatus.TaskFailed || rc == ETaskStatus.TaskDBError) {
            //TaskFailed, TaskDBError is to make sure that we are not trying to execute same tasks again and again
            long last = TimeUtils.getCurrentTime();
            // Saved both persistently and in memory, so getNextDelay sees the new time immediately
            // and after a restart.
            LastRunTimeStore timeStore = new LastRunTimeStore(context);
            timeStore.setLastRunTime(nextTask.getTaskName(), last);
            lastRunTimes.put(nextTask.getTaskName(), last);
        }
    }


    /**
     * A type already present only gains a reference; otherwise the factory builds the task, and a
     * null result adds nothing.
     */
    public void addTask(Context context, Intent i, ETaskType tt) {
        lock.lock();
        try {
            boolean fnd = false;
            if(null != tasks) {
                for (int j=0; j<tasks.size(); j++) {
                    if (tt.equalsName(tasks.get(j).getTaskType().toString())) {
                        fnd = true;
                        tasks.get(j).incrementRefCount();
                        break;
                    }
                }
            }
            if (!fnd) {
                ScheduledTask task = ScheduledTaskFactory.createTask(context, tt);
                if (task != null) {
                    tasks.add(task);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Finds the first task of this type and removes it only when its reference count reaches zero.
     */
    public void removeTask(ETaskType tt) {
        lock.lock();
        try {
            for (int j=0; j<tasks.size(); j++) {
                if (tt.equalsName(tasks.get(j).getTaskType().toString())) {
                    if (tasks.get(j).decrementRefCount() == 0) {
                        tasks.remove(j);
                    }
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void clearTasks() {
        lock.lock();
        try {
            if(null != tasks) {
                tasks.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tasks with no stored time or a stored 0 are stamped with now, so a newly added repeating
     * task waits one full frequency before its first run.
     */
    public void loadLastRunTimes(Context context) {
        lock.lock();
        try {
        if (tasks == null) {
            return;
        }
        long now;
        LastRunTimeStore timeStore = new LastRunTimeStore(context);
        lastRunTimes = timeStore.getLastRunTimes();
        now = TimeUtils.getCurrentTime();
        for (ScheduledTask task : tasks) {
            String t = task.getTaskName();
            if (lastRunTimes.isEmpty() || !lastRunTimes.containsKey(t) || lastRunTimes.get(t) == 0) {
                lastRunTimes.put(t, now);
                timeStore.setLastRunTime(t, now);
            }
        }
        } finally {
            lock.unlock();
        }
    }

    public void resume(Context context, Intent i) {
        executeNextTaskAsync(context, i);
    }

    /**
     * Without a network nothing is queued and no alarm is armed; a later resume, restart or
     * broadcast must retry.
     */
    public void executeNextTaskAsync(final Context context, final Intent i) {
        if (!NetworkUtils.isNetworkAvailable(context) ){
            Tracer.warn(LOG_TAG, "ExecuteNextTaskAsync() fails, network not available");
            return;
        }
        Runnable executNextTaskAsync = new Runnable() {
            @Override
            public void run() {
                // The worker's thread id is registered with PurchaseCallback2 only while
                // executeNextTask runs, then reset to -1.
                PurchaseCallback2.getInstance(context).setThreadId(Thread.currentThread().getId());
                executeNextTask(context, i);
                PurchaseCallback2.getInstance(context).setThreadId(-1);

            }
        };
        if(executor != null && !executor.isShutdown()) {
            executor.execute(executNextTaskAsync);
        }
    }

    /**
     * Runs every task whose delay is 0, recomputing after each, until none is due, the network
     * drops or a task reports a network error.
     */
    public void executeNextTask(Context context, Intent i) {

        lock.lock();
        try {
            long nextDelay = getNextDelay();
            Tracer.debug(LOG_TAG, "Next task to run after " + nextDelay + " seconds.");
            while (nextTask != null && nextDelay == 0) {
                if(!NetworkUtils.isNetworkAvailable(context)) {
                    Tracer.warn(LOG_TAG, "network not available, will not execute tasks");
                    return;
                }
                try {
                    executeTask(context, nextTask);
                } catch (CspGeneralException e) {
                    // There was an network error, break out of loop
                    break;
                }
                // Cleared so that, if getNextDelay finds nothing, the loop and the alarm check
                // both see null.
                nextTask = null;
                nextDelay = getNextDelay();
            }
            // A delay of 0 after breaking on a network error arms no alarm; only a future due time
            // does.
            if (nextTask != null && nextDelay > 0) {
                scheduleAlarm(context, i, nextDelay);
            }
        } finally {
            lock.unlock();
        }
    }

    public void scheduleAlarm(Context context, Intent i, long seconds) {

        // The delay is taken as seconds and converted to milliseconds for the wall-clock,
        // device-waking alarm.
        long appTimeout = seconds * 1000;
        i.setAction("com.zenrivio.csp.intent.action.SCHEDULER");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm
        // replaces the previous one.
        PendingIntent schedulerLauncher = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if(schedulerLauncher != null ) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + appTimeout, schedulerLauncher);
            Tracer.debug(LOG_TAG, "Scheduler will come back in " + seconds + " secondsfor next task " + nextTask.getTaskName());
        }

    }

    public void cancelAlarm(Context context, Intent i) {
        // Cancels only if this intent matches the scheduled one, including the action
        // scheduleAlarm set on it.
        PendingIntent schedulerLauncher = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if(schedulerLauncher != null ) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(schedulerLauncher);
        }

        Tracer.debug(LOG_TAG, "Scheduler cancelled");
    }

}
