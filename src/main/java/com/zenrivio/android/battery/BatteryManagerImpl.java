/*
 * Tracks battery level and charging state and reports to two kinds of observers: changed observers
 * on battery broadcasts, and constraint observers when a BatteryConstraint's charging and level
 * requirements become met. Registration calls and broadcast receivers only post message 1 to a
 * background handler. updateConstraints runs there, checks every constraint while holding the lock
 * on constraintEntries, and calls observers after releasing it. Receivers are started and stopped
 * as needed. The charging receiver runs while any constraint is registered. The battery-changed
 * receiver runs while the device is charging with constraints pending, or while changed observers
 * exist.
 */
package com.zenrivio.android.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenrivio.android.broadcast.BroadcastManagerDelegate;
import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.AppConfigInjector;
import com.zenrivio.android.framework.GenericDelegable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Default battery manager implementation.
 */
public class BatteryManagerImpl extends GenericDelegable implements BatteryManager {
    private static final String TAG = "BatteryManagerImpl";

    /**
     * One registration of an observer under one constraint. notified records that it already fired
     * while the constraint stayed met. oneOff is mutable because registering the same observer for
     * the same constraint again overwrites it.
     */
    private static class ConstraintObserverEntry {
        private final ConstraintObserver observer;
        private boolean oneOff;
        private boolean notified;

        private ConstraintObserverEntry(ConstraintObserver observer, boolean oneOff) {
            this.observer = observer;
            this.oneOff = oneOff;
            this.notified = false; // Not yet notified for satisfied constraint.
        }
    }

    private ChargingReceiver chargingReceiver;
    private BatteryChangedReceiver batteryChangedReceiver;
    /**
     * Runs on the BackgroundWorker handler, so updateConstraints and the receiver start and stop
     * calls it makes are serialized. Removing pending copies of message 1 before updating turns a
     * burst of scheduled updates into one pass; other message codes are consumed and ignored.
     */
    private final Handler handler = BackgroundWorker.getHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                msg.getTarget().removeMessages(1);
                updateConstraints();
            }
            return true;
        }
    });
    /**
     * Maps each constraint to its registrations and is guarded by synchronizing on the map itself,
     * since callers register on their own threads while updates run on the handler thread. A key
     * is removed once its collection empties, so an empty map means no constraint is waiting.
     */
    private final Map<BatteryConstraint, Collection<ConstraintObserverEntry>> constraintEntries = new HashMap<>();
    private final SnapshotList<ChangedObserver> changedObservers = new SnapshotArrayList<>();
    /**
     * Set by broadcasts and cleared by the next update, so any number of broadcasts before one
     * update produce one round of onBatteryChanged calls.
     */
    private final AtomicBoolean changedPending = new AtomicBoolean(false);

    /**
     * Constructs a default battery manager object.
     * @param context The application context.
     */
    public BatteryManagerImpl(final Context context) {
        super(context);
    }

    /**
     * Called on the handler thread, to update the constraints status.
     */
    private void updateConstraints() {
        // Battery state is read once, so every constraint in this pass is judged against the same
        // snapshot.
        boolean isCharging = isCharging();
        BatteryInfo info = getBatteryInfo();
        // Observers are collected here and called only after the synchronized block ends, so
        // callbacks run without the lock and cannot change the map while it is being iterated.
        final Collection<ConstraintObserver> notifyList = new LinkedList<>();
        boolean hasConstraints;

        synchronized (constraintEntries) {
            Iterator<Map.Entry<BatteryConstraint, Collection<ConstraintObserverEntry>>> mapIterator = constraintEntries.entrySet().iterator();
            while (mapIterator.hasNext()) {
                Map.Entry<BatteryConstraint, Collection<ConstraintObserverEntry>> mapEntry = mapIterator.next();
                if (isConstraintMet(mapEntry.getKey(), isCharging, info)) {
                    Iterator<ConstraintObserverEntry> listIterator = mapEntry.getValue().iterator();
                    while (listIterator.hasNext()) {
                        ConstraintObserverEntry entry = listIterator.next();
                        // An entry fires only on its first pass with the constraint met. For
                        // example, with requiredLevel 50, the update at level 80 notifies and sets
                        // notified, and later updates at 81 and 82 skip the entry.
                        if (!entry.notified) {
                            entry.notified = true;
                            notifyList.add(entry.observer);
                            // One-off entries are removed through the iterators once queued, which
                            // keeps both loops valid. A constraint whose collection becomes empty
                            // is removed too.
                            if (entry.oneOff) {
                                listIterator.remove();
                                if (mapEntry.getValue().isEmpty())
                                    mapIterator.remove();
                            }
                        }
                    }
                } else {
                    for (ConstraintObserverEntry entry : mapEntry.getValue()) {
                        entry.notified = false; // Constraint not met; notify again once it is.
                    }
                }
            }

            // Read inside the lock, so the receiver decisions below match the map state just
            // examined.
            hasConstraints = !constraintEntries.isEmpty();
        }

        updateChargingReceiver(hasConstraints);
        // By operator precedence this reads (constraints and charging) or changed observers. With
        // constraints pending while discharging, only the charging receiver stays on, and a
        // plug-in broadcast schedules the next check.
        updateBatteryChangedReceiver(hasConstraints && isCharging || changedObservers.size() > 0);

        // Runs after the receivers are adjusted and outside the lock; each observer is called at
        // most once in this pass.
        invokeConstraintObservers2(notifyList);

        // The flag is cleared before observers are called, so a broadcast that arrives during the
        // callbacks sets it again and is delivered by the following update.
        if (changedPending.getAndSet(false))
            invokeChangedObservers(changedObservers.getSnapshot());
    }

    /**
     * Schedules an update notification.
     * @param immediately If true, the changed observers are notified on the next update.
     */
    private void scheduleUpdate(final boolean immediately) {
        // Only broadcasts pass true. Registration passes false, so a new observer causes a
        // receiver check but no onBatteryChanged call unless a broadcast is also pending.
        if (immediately)
            changedPending.set(true);
        // Skips posting when an update is already queued; together with removeMessages in the
        // handler, this keeps pending updates from piling up.
        if (!handler.hasMessages(1))
            handler.obtainMessage(1).sendToTarget();
    }

    /**
     * Enables/disables battery changed receiver based on need.
     * @param enable Set to true for enabling receiver.
     */
    private void updateBatteryChangedReceiver(boolean enable) {
        // The null field serves as the registered flag, so repeated calls with the same value do
        // nothing. It is only called from updateConstraints on the handler thread.
        if (enable) {
            if (batteryChangedReceiver == null) {
                batteryChangedReceiver = new BatteryChangedReceiver();
                batteryChangedReceiver.startReceiver(getContext());
            }
        } else {
            if (batteryChangedReceiver != null) {
                batteryChangedReceiver.stopReceiver(getContext());
                batteryChangedReceiver = null;
            }
        }
    }

    /**
     * Enables/disables battery charging receiver based on need.
     * @param enable Set to true for enabling receiver.
     */
    private void updateChargingReceiver(boolean enable) {
        // Same null-as-flag pattern as the battery-changed receiver; updateConstraints passes true
        // whenever any constraint is registered.
        if (enable) {
            if (chargingReceiver == null) {
                chargingReceiver = new ChargingReceiver();
                chargingReceiver.startReceiver(getContext());
            }
        } else {
            if (chargingReceiver != null) {
                chargingReceiver.stopReceiver(getContext());
                chargingReceiver = null;
            }
        }
    }

    /**
     * Invokes the battery changed observers.
     * @param notifyList List of observers.
     */
    private void invokeChangedObservers(final Collection<ChangedObserver> notifyList) {
        // An observer that throws is logged and skipped, so the remaining observers are still
        // notified.
        for (final ChangedObserver observer : notifyList) {
            try {
                observer.onBatteryChanged();
            } catch (Exception e) {
                Tracer.w(TAG, "invokeConstraintObservers()", e);
            }
        }
    }

    /**
     * Invokes the battery constraint observers, each one only once.
     * @param notifyList List of constraint observers.
     */
    private void invokeConstraintObservers2(final Collection<ConstraintObserver> notifyList) {
        // An observer registered under several constraints that are all met appears once per
        // constraint in notifyList. For example, observer O under met constraints A and B is
        // queued twice, but the set lets onBatterySatisfied run once.
        final HashSet<ConstraintObserver> sent = new HashSet<>();
        for (final ConstraintObserver observer : notifyList) {
            if (!sent.contains(observer)) {
                sent.add(observer);
                try {
                    observer.onBatterySatisfied();
                } catch (Exception e) {
                    Tracer.w(TAG, "invokeConstraintObservers()", e);
                }
            }
        }
    }

    /**
     * Determines whether or not the terminal is charging.
     * @return True if the terminal is charging, otherwise returns false.
     */
    private boolean isChargingFromStatus() {
        BatteryInfo info = getBatteryInfo();
        // Used before API 23. FULL or NOT_CHARGING counts as charging only when the device is
        // plugged in and the level has reached the scale. For example, plugged=1, level=100,
        // scale=100 gives true, while plugged at level 95 of 100 gives false.
        switch (info.status) {
            case android.os.BatteryManager.BATTERY_STATUS_CHARGING:
                return true;
            case android.os.BatteryManager.BATTERY_STATUS_DISCHARGING:
            case android.os.BatteryManager.BATTERY_STATUS_UNKNOWN:
                return false;
            case android.os.BatteryManager.BATTERY_STATUS_FULL:
            case android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return info.plugged != 0 && info.level >= info.scale;
            default:
                return false;
        }
    }

    /**
     * Determines whether or not the constraint criteria are met.
     * @param constraint Battery constraint.
     * @param isCharging true if charging, otherwise false.
     * @param info Battery info.
     * @return true if the constraint is met, otherwise false.
     */
    private static boolean isConstraintMet(final BatteryConstraint constraint, final boolean isCharging, final BatteryInfo info) {
        // The charging requirement must be absent or satisfied, and the raw level must reach
        // requiredLevel. For example, requiresCharging with requiredLevel 50 is met while charging
        // at 60, but not while discharging at 90. The level is compared unscaled, in EXTRA_LEVEL
        // units.
        return (isCharging || !constraint.requiresCharging)
                && info.level >= constraint.requiredLevel;
    }

    /**
     * Adds a constraint observer.
     * @param constraint Constraint to be observed.
     * @param oneOff Set to true if the constraint satisfaction is notified only once,
     *  otherwise set to false.
     * @param observer Constraint observer.
     */
    private void addConstraintObserver(final BatteryConstraint constraint, final boolean oneOff,
                                       final ConstraintObserver observer) {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "registerConstraintObserver(" + constraint + ", " + oneOff + ", " + observer + ")");

        synchronized (constraintEntries) {
            Collection<ConstraintObserverEntry> entries = constraintEntries.get(constraint);
            if (entries == null) {
                entries = new LinkedList<>();
                constraintEntries.put(constraint, entries);
            }

            // Observers are matched by identity and never added twice for one constraint. Only
            // oneOff is replaced and notified is kept, so registering again while the constraint
            // stays met does not fire the observer again.
            for (final ConstraintObserverEntry entry : entries) {
                if (entry.observer == observer) {
                    entry.oneOff = oneOff;
                    return;
                }
            }

            entries.add(new ConstraintObserverEntry(observer, oneOff));
        }

        // Evaluation is asynchronous: a constraint that is already met is reported from the
        // handler thread shortly after this call, not during it. The same update starts the
        // charging receiver.
        scheduleUpdate(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatteryInfo getBatteryInfo() {
        BatteryInfo info = new BatteryInfo();

        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without subscribing, which gives a one-time reading.
            Intent intent = getContext().registerReceiver(null, filter);
            if (intent != null) {
                info.status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS,  0);
                info.plugged = intent.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0);
                info.health = intent.getIntExtra(android.os.BatteryManager.EXTRA_HEALTH, 0);
                info.level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0);
                // scale defaults to 1 while level defaults to 0, so missing extras never read as a
                // full battery in isChargingFromStatus.
                info.scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 1);
                info.temperature = intent.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0);
                info.voltage = intent.getIntExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 0);
            }
        } catch (Exception e) {
            Tracer.w(TAG, "getBatteryInfo()", e);
        }

        return info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCharging() {
        boolean isCharging;
        // BatteryManager.isCharging exists from API 23; older versions fall back to the status
        // extra.
        if (Build.VERSION.SDK_INT >= 23) {
            android.os.BatteryManager batteryManager = (android.os.BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
            isCharging = batteryManager.isCharging();
        } else {
            isCharging = isChargingFromStatus();
        }
        return isCharging;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstraintSatisfied(final BatteryConstraint constraint) {
        // Reads live state on the caller's thread and ignores the notified flags used for observer
        // delivery.
        return isConstraintMet(constraint, isCharging(), getBatteryInfo());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerChangedObserver(final ChangedObserver observer) {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "registerChangedObserver(" + observer + ")");

        // The scheduled update turns on the battery-changed receiver, whose broadcasts then
        // trigger onBatteryChanged.
        changedObservers.add(observer);
        scheduleUpdate(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerConstraintObserver(BatteryConstraint constraint, ConstraintObserver observer) {
        addConstraintObserver(constraint, false, observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerOneOffConstraintObserver(BatteryConstraint constraint, ConstraintObserver observer) {
        addConstraintObserver(constraint, true, observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterChangedObserver(ChangedObserver observer) {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "unregisterChangedObserver(" + observer + ")");

        // No update is scheduled, so the battery-changed receiver stays registered until a later
        // update finds no reason to keep it.
        changedObservers.remove(observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterConstraintObserver(final ConstraintObserver observer) {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "unregisterConstraintObserver(" + observer + ")");

        // Removes the observer from every constraint it was registered under, at most one entry
        // per constraint as the add path ensures, and drops any key left empty. Receivers are
        // reconsidered only at the next update.
        synchronized (constraintEntries) {
            Iterator<Collection<ConstraintObserverEntry>> mapIterator = constraintEntries.values().iterator();
            while (mapIterator.hasNext()) {
                Collection<ConstraintObserverEntry> entries = mapIterator.next();
                Iterator<ConstraintObserverEntry> listIterator = entries.iterator();
                while (listIterator.hasNext()) {
                    if (listIterator.next().observer == observer) {
                        listIterator.remove();
                        if (entries.isEmpty())
                            mapIterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns delegate object name.
     * @return The name of the delegate.
     */
    @Override
    public String getName() {
        return "mfe.battery";
    }

    /**
     * BroadcastReceiver for charging state changes.
     */
    private class ChargingReceiver extends BroadcastReceiver {
        /**
         * Starts the ChargingReceiver.
         * @param context Application context.
         */
        private void startReceiver(Context context) {
            Tracer.d(TAG, "Starting ChargingReceiver.");
            IntentFilter filter = new IntentFilter();
            // API 23 and later listen for the BatteryManager charging actions; earlier versions
            // use power connect and disconnect.
            if (Build.VERSION.SDK_INT >= 23) {
                filter.addAction(android.os.BatteryManager.ACTION_CHARGING);
                filter.addAction(android.os.BatteryManager.ACTION_DISCHARGING);
            } else {
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            }

            // The same config check chooses the registry for both start and stop, so the flag has
            // to read the same at stop as at start for the unregister call to reach the registry
            // that holds the receiver.
            if(AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
                Tracer.d(TAG, "start:Postponable receiver is registered.");
                new BroadcastManagerDelegate(context).registerReceiver("charging", this, filter);
            } else{
                context.registerReceiver(this, filter);
            }
        }

        /**
         * Stops the ChargingReceiver.
         * @param context Application context.
         */
        private void stopReceiver(Context context) {
            Tracer.d(TAG, "Stopping ChargingReceiver.");
            if(AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
                Tracer.d(TAG, "stop:Postponable receiver is registered.");
                new BroadcastManagerDelegate(context).unregisterReceiver(this);
            } else{
                context.unregisterReceiver(this);
            }
        }

        /**
         * Called to receive a broadcast notification from the OS.
         * @param context The application context.
         * @param intent Intent received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Charging state changed; also notify the changed observers.
            scheduleUpdate(true);
        }
    }

    /**
     * BroadcastReceiver for battery changes. This receiver is used while charging with
     *  constraints pending, or while changed observers are registered.
     */
    private class BatteryChangedReceiver extends BroadcastReceiver {
        /**
         * Starts the BatteryChangedReceiver.
         * @param context Application context.
         */
        private void startReceiver(Context context) {
            Tracer.d(TAG, "Starting ChangedReceiver.");
            // Registering for the sticky ACTION_BATTERY_CHANGED also delivers the current intent
            // at once, which schedules a first round of notifications.
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        /**
         * Stops the BatteryChangedReceiver.
         * @param context Application context.
         */
        private void stopReceiver(Context context) {
            Tracer.d(TAG, "Stopping ChangedReceiver.");
            // A failed unregister is only logged; the caller clears its field either way.
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                Tracer.d(TAG, "ChangedReceiver.stop()", e);
            }
        }

        /**
         * Called to receive a broadcast notification from the OS.
         * @param context The application context.
         * @param intent Intent received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every battery broadcast sets changedPending, so changed observers are called even
            // when only the level changed.
            scheduleUpdate(true);
        }
    }
}
