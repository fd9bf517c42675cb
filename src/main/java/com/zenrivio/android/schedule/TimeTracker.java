/*
 * Keeps a wall-clock due time for each entry/trigger pair and two system alarms, one RTC and one
 * RTC_WAKEUP, each set to the earliest due time of its kind. checkMoment computes and stores a due
 * time, lowering the matching alarm when the new time is earlier. removeEntry, cancelMoment and
 * alarm delivery all go through removeMoments, which drops the selected pairs and recomputes both
 * minimums before updateAlarms resets whichever alarm changed. On delivery, every pair whose due
 * time has passed is collected and handed to notifyMoments outside the lock. The instance monitor
 * guards the map and both deadlines.
 */
package com.zenrivio.android.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.zenrivio.android.broadcast.BroadcastManagerDelegate;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.AppConfigInjector;
import com.zenrivio.android.utils.Selector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

@Deprecated
final class TimeTracker extends TriggerTracker {
    /**
     * Maps each pair to its due time in millis and whether it needs a wakeup alarm; putting the
     * same pair again replaces its value.
     */
    private final Map<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>> scheduledMoments = new HashMap<>();
    /**
     * The last deadline given to AlarmManager for each kind, where Long.MAX_VALUE means no alarm
     * is set.
     */
    private long regularDeadline = Long.MAX_VALUE;
    private long wakeupDeadline = Long.MAX_VALUE;

    TimeTracker(Context context, TriggerListener listener) {
        super(context, listener);
        AlarmTriggerReceiver alarmTriggerReceiver = new AlarmTriggerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mfe.alarm.regular");
        intentFilter.addAction("mfe.alarm.wakeup");
        // The receiver is registered through the delegate or on the context, to match
        // scheduleAlarm's explicit or package-scoped intent.
        if (AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
            Tracer.d("TimeTracker", "Postponable receiver is enabled.");
            new BroadcastManagerDelegate(getContext()).registerReceiver("alarm", alarmTriggerReceiver, intentFilter);
        } else {
            context.registerReceiver(alarmTriggerReceiver, intentFilter);
        }
    }

    private void fireDueMoments() {
        // now is captured once, so every moment in one pass is compared against the same instant.
        final long now = System.currentTimeMillis();
        final Collection<Pair<ScheduleEntry, TriggerPoint>> moments = new LinkedList<>();
        synchronized (this) {
            removeMoments(new Selector<Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>>>() {
                @Override
                public boolean check(Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>> entry) {
                    return now >= entry.getValue().first;
                }
            }, moments);
        }

        if (!moments.isEmpty()) {
            notifyMoments(moments);
        }
    }

    /**
     * Removes the selected entries, collecting their keys when purgedMoments is non-null, and
     * takes the minimum due time of each kind from the rest. Example: remaining (1000,false),
     * (500,true), (800,false) give regular 800 and wakeup 500; an empty map gives MAX_VALUE for
     * both, which cancels both alarms.
     */
    private void removeMoments(Selector<Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>>> selector,
                               @Nullable Collection<Pair<ScheduleEntry, TriggerPoint>> purgedMoments) {
        long newRegularDeadline = Long.MAX_VALUE;
        long newWakeupDeadline = Long.MAX_VALUE;
        Iterator<Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>>> iterator = scheduledMoments.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>> pair = iterator.next();
            if (selector.check(pair)) {
                iterator.remove();

                if (purgedMoments != null) {
                    purgedMoments.add(pair.getKey());
                }
            } else {
                Pair<Long, Boolean> dueTime = pair.getValue();
                if (dueTime.second) {
                    newWakeupDeadline = Math.min(newWakeupDeadline, dueTime.first);
                } else {
                    newRegularDeadline = Math.min(newRegularDeadline, dueTime.first);
                }
            }
        }

        updateAlarms(newRegularDeadline, newWakeupDeadline);
    }

    private static void scheduleAlarm(Context context, long deadline, boolean wakeup) {
        Class<?> receiverClass = null;
        if (AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
            receiverClass = AlarmReceiver.class;
        }
        Intent intent = receiverClass != null ? new Intent(context, receiverClass)
                : new Intent().setPackage(context.getPackageName());
        // The two actions give two separate PendingIntents, so each alarm replaces or cancels only
        // its own kind.
        intent.setAction(wakeup ? "mfe.alarm.wakeup" : "mfe.alarm.regular");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (deadline != Long.MAX_VALUE) {
            // An RTC alarm does not wake the device; it is delivered when the device next wakes.
            int alarmType = wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
            alarmManager.set(alarmType, deadline, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Comparing with the cached values skips AlarmManager calls when nothing changed; each cache
     * is updated after its alarm is set.
     */
    private void updateAlarms(long newRegularDeadline, long newWakeupDeadline) {
        if (newRegularDeadline != regularDeadline) {
            scheduleAlarm(getContext(), newRegularDeadline, false);
            regularDeadline = newRegularDeadline;
        }
        if (newWakeupDeadline != wakeupDeadline) {
            scheduleAlarm(getContext(), newWakeupDeadline, true);
            wakeupDeadline = newWakeupDeadline;
        }
    }

    @Override
    boolean checkMoment(ScheduleEntry entry, TriggerPoint moment) {
        long now = System.currentTimeMillis();
        // start is the latest of now and both latencies: now 1000 with latencies 1500 and 1200
        // gives 1500.
        long start = Math.max(entry.latency, moment.latency);
        start = Math.max(now, start);
        Pair<Long, Long> timeout = TimeUtils.getClosetTimeWindow(start,
                moment.windowStart, moment.windowEnd, moment.windowInterval);
        // Once the first value of the window is reached, the moment counts as passed and its due
        // time becomes the second value; otherwise it waits for the first.
        boolean momentPassed = now >= timeout.first;
        long dueTime = momentPassed ? timeout.second : timeout.first;
        // Passed moments are kept on the non-wakeup alarm.
        boolean wakeup = momentPassed ? false : moment.requiresWakeup;
        synchronized (this) {
            scheduledMoments.put(Pair.create(entry, moment), Pair.create(dueTime, wakeup));

            // Only an earlier due time lowers an alarm; a later one is left to the current alarm,
            // after which fireDueMoments recomputes both minimums.
            if (wakeup) {
                if (dueTime < wakeupDeadline) {
                    updateAlarms(regularDeadline, dueTime);
                }
            } else if (dueTime < regularDeadline) {
                updateAlarms(dueTime, wakeupDeadline);
            }
        }

        return momentPassed;
    }

    @Override
    void removeEntry(final ScheduleEntry entry) {
        synchronized (this) {
            removeMoments(new Selector<Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>>>() {
                @Override
                public boolean check(Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>> entryPair) {
                    // Matches on entry identity, so every moment of this entry is removed.
                    return entry == entryPair.getKey().first;
                }
            }, null);
        }
    }

    @Override
    void cancelMoment(final ScheduleEntry entry, TriggerPoint moment) {
        final Pair<ScheduleEntry, TriggerPoint> momentPair = Pair.create(entry, moment);
        synchronized (this) {
            removeMoments(new Selector<Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>>>() {
                @Override
                public boolean check(Map.Entry<Pair<ScheduleEntry, TriggerPoint>, Pair<Long, Boolean>> pair) {
                    // Uses Pair equality, which removes only this one entry/trigger pair.
                    return momentPair.equals(pair.getKey());
                }
            }, null);
        }
    }

    class AlarmTriggerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are handled the same way, and each alarm sweeps all due moments of
            // either kind.
            fireDueMoments();
        }
    }
}
