/*
 * Holds back trigger points that need the device to be inactive until the screen has been off, or
 * the device dreaming, for five minutes, then passes them to the listener. Screen and dream
 * broadcasts set two flags, and those flags restart or clear a deadline on the elapsed-realtime
 * clock. An alarm set for that deadline comes back as the inactive action, and flushPending then
 * hands the held pairs to notifyMoments. checkMoment lets through moments without the inactivity
 * requirement, accepts the others once the deadline has passed, and queues them otherwise. The
 * pendingEvents monitor guards all of this state.
 */
package com.zenrivio.android.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Pair;

import com.zenrivio.android.broadcast.BroadcastManagerDelegate;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.AppConfigInjector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@Deprecated
final class InactivityTracker extends TriggerTracker {
    /**
     * Entry/trigger pairs waiting for the deadline, with duplicates kept out by Pair equality in
     * checkMoment; the collection is also the lock for deadline, screenOff and dreaming.
     */
    private final Collection<Pair<ScheduleEntry, TriggerPoint>> pendingEvents = new ArrayList<>();
    /**
     * Elapsed-realtime millis after which the device counts as inactive: Long.MAX_VALUE while it
     * is in use, and 0 when the screen was already off at construction.
     */
    private long deadline;
    private boolean screenOff;
    private boolean dreaming;

    InactivityTracker(Context context, TriggerListener triggerListener) {
        super(context, triggerListener);

        synchronized (pendingEvents) {
            InactivityReceiver inactivityReceiver = new InactivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // The dream actions exist only from API 17, so older filters listen to screen changes
            // alone.
            if (Build.VERSION.SDK_INT >= 17) {
                intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
                intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
            }
            // With the postponable receiver off, the alarm action comes to this same context
            // receiver; with it on, the action is registered through the delegate below and
            // createAlarmIntent targets AlarmReceiver instead.
            if (!AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
                // Handle the deadline of inactive event.
                intentFilter.addAction("mfe.alarm.inactive");
            }
            getContext().registerReceiver(inactivityReceiver, intentFilter);

            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // screenOff starts from the PowerManager state, while dreaming starts false because no
            // dream broadcast has been seen yet.
            screenOff = !powerManager.isScreenOn();
            dreaming = false;

            // A deadline of 0 is passed by every elapsedRealtime value, so a screen already off at
            // start lets inactive moments through at once; no alarm is set here.
            deadline = screenOff ? 0 : Long.MAX_VALUE;
        }
        if (AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
            Tracer.d("InactivityTracker", "Postponable receiver is enabled.");
            InactivityReceiver typePostPonableReceiver = new InactivityReceiver();
            IntentFilter filter = new IntentFilter("mfe.alarm.inactive");
            new BroadcastManagerDelegate(getContext()).registerReceiver("alarm", typePostPonableReceiver, filter);
        }
    }

    private void cancelAlarm() {
        Context context = getContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling works by building a PendingIntent equal to the scheduled one, so it must use
        // the same action and target that scheduleAlarm used.
        manager.cancel(createAlarmIntent(context));
    }

    /**
     * Both scheduling and cancelling build the intent here so that the two compare equal: an
     * explicit AlarmReceiver component when postponable is on, otherwise an implicit broadcast
     * limited to this package.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Class<?> receiverClass = null;
        if (AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
            receiverClass = AlarmReceiver.class;
        }
        Intent intent = receiverClass != null
                ? new Intent(context, receiverClass)
                : new Intent().setPackage(context.getPackageName());
        intent.setAction("mfe.alarm.inactive");
        // One PendingIntent is reused for request code 0 and this action, so each scheduleAlarm
        // replaces the earlier alarm instead of adding another.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setDreaming(boolean dreaming) {
        synchronized (pendingEvents) {
            this.dreaming = dreaming;
            updateAlarm();
        }
    }

    /**
     * The pairs are copied and cleared under the lock, and the listener is notified outside it. If
     * the deadline has moved on, for example because the screen came back on, the check fails and
     * the queue is kept.
     */
    private void flushPending() {
        Collection<Pair<ScheduleEntry, TriggerPoint>> events = null;
        synchronized (pendingEvents) {
            if (SystemClock.elapsedRealtime() >= deadline && !pendingEvents.isEmpty()) {
                events = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
            }
        }
        if (events != null) {
            notifyMoments(events);
        }
    }

    private void onAction(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                setScreenOff(false);
                break;
            case Intent.ACTION_SCREEN_OFF:
                setScreenOff(true);
                break;
            case Intent.ACTION_DREAMING_STARTED:
                setDreaming(true);
                break;
            case Intent.ACTION_DREAMING_STOPPED:
                setDreaming(false);
                break;
            case "mfe.alarm.inactive":
                flushPending();
                break;
            default:
                break;
        }
    }

    private void setScreenOff(boolean screenOff) {
        synchronized (pendingEvents) {
            this.screenOff = screenOff;
            updateAlarm();
        }
    }

    private void scheduleAlarm() {
        Context context = getContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP uses the same clock as deadline and wakes the device to deliver
        // the alarm.
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, createAlarmIntent(context));
    }

    /**
     * Runs under the pendingEvents lock. The countdown restarts only when exactly one of screenOff
     * and dreaming is true, so a second inactive signal keeps the earlier deadline. Example:
     * screen off at elapsed 1,000,000 gives a deadline of 1,300,000.
     */
    private void updateAlarm() {
        if (screenOff || dreaming) {
            if (!screenOff || !dreaming) {
                // Device became inactive: start the inactivity countdown.
                deadline = SystemClock.elapsedRealtime() + 300 * 1000;
                // An alarm is only needed while pairs are waiting; if one arrives later,
                // checkMoment schedules the alarm itself.
                if (!pendingEvents.isEmpty()) {
                    scheduleAlarm();
                }
            }
        } else {
            // Screen is on and not dreaming: the device is in use.
            deadline = Long.MAX_VALUE;
            if (!pendingEvents.isEmpty()) {
                cancelAlarm();
            }
        }
    }

    @Override
    boolean checkMoment(ScheduleEntry entry, TriggerPoint moment) {
        // Moments without the inactivity requirement are never held here.
        if (!moment.requiresInactive) {
            return true;
        }

        synchronized (pendingEvents) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                return true;
            } else {
                Pair<ScheduleEntry, TriggerPoint> pair = Pair.create(entry, moment);
                // A pair that is already queued is neither added again nor rescheduled.
                if (!pendingEvents.contains(pair)) {
                    pendingEvents.add(pair);
                    // While the device is in use no alarm is set; updateAlarm sets one when
                    // inactivity begins.
                    if (deadline != Long.MAX_VALUE) {
                        scheduleAlarm();
                    }
                }
                // False means the moment is not yet met; it is delivered later through
                // notifyMoments when flushPending runs.
                return false;
            }
        }
    }

    @Override
    void removeEntry(ScheduleEntry entry) {
        synchronized (pendingEvents) {
            if (!pendingEvents.isEmpty()) {
                Iterator<Pair<ScheduleEntry, TriggerPoint>> iterator = pendingEvents.iterator();
                while (iterator.hasNext()) {
                    Pair<ScheduleEntry, TriggerPoint> pair = iterator.next();
                    // Matches on entry identity, whereas cancelMoment relies on Pair equality.
                    if (entry == pair.first) {
                        iterator.remove();
                    }
                }

                // The alarm is cancelled only when the queue has emptied while a countdown is
                // running.
                if (pendingEvents.isEmpty() && deadline != Long.MAX_VALUE) {
                    cancelAlarm();
                }
            }
        }
    }

    @Override
    void cancelMoment(ScheduleEntry entry, TriggerPoint moment) {
        Pair<ScheduleEntry, TriggerPoint> pair = Pair.create(entry, moment);
        synchronized (pendingEvents) {
            // remove returns true only when the pair was actually held, so the alarm is left alone
            // for an unknown pair.
            if (pendingEvents.remove(pair) && pendingEvents.isEmpty() && deadline != Long.MAX_VALUE) {
                cancelAlarm();
            }
        }
    }

    class InactivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAction(intent);
        }
    }
}
