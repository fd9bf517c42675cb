/*
 * Adapts the threat controller that VirusScanManager holds under "sdk:ThreatMgr" for the screens.
 * Each query looks the controller up again through controller() and falls back to an empty list,
 * null, false or a failed callback when the controller is absent. The constructor registers this
 * object once as the controller's observer. added, removed and changed then pass each event to two
 * listener lists: the ThreatEventListener list, filtered by content type, and the unfiltered
 * ThreatListener list. Actions reach the controller asynchronously, and two blocking performAction
 * overloads wait on the callback.
 */
package com.zenrivio.vsm.sdk;

import android.content.Context;

import app.manager.ThreatController;
import app.manager.VirusScanManager;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screens' view of the recorded threats: counts, lookups by infected object key, actions and
 * change listeners, over the threat manager of the virus scan managers.
 */
public final class ThreatManager implements ThreatController.ThreatEventObserver {

    /** The screens hear the events under the names they implement; the others stay empty. */
    public interface ThreatEventListener {
        /** The content types whose threats the listener hears of; null for all. */
        default List<String> getMonitoredTypes() {
            // With null, monitors() passes every threat to the listener. A non-null list limits it
            // to those content types, and an empty list lets none through.
            return null;
        }

        /**
         * added() calls this just before onThreatAdded for the same threat, so a listener that
         * overrides both hears each addition twice.
         */
        default void onThreatDetected(Threat threat) {
        }

        default void onThreatAdded(Threat threat) {
        }

        /**
         * changed() calls this, then onThreatReplaced, then the one-argument onThreatChanged, all
         * for one event.
         */
        default void onThreatChanged(Threat oldThreat, Threat newThreat) {
        }

        /** A threat's record changed: the new record. */
        default void onThreatChanged(Threat threat) {
        }

        default void onThreatReplaced(Threat oldThreat, Threat newThreat) {
        }

        default void onThreatRemoved(Threat threat) {
        }
    }

    /**
     * Kept in its own list, this listener gets every added, removed and changed event with no
     * content-type filter.
     */
    public interface ThreatListener {
        void onThreatAdded(Threat threat);

        void onThreatRemoved(Threat threat);

        void onThreatChanged(Threat oldThreat, Threat newThreat);
    }

    /**
     * For the key-based performAction, id is the caller's object key. For the Threat-based one, it
     * is the handler's action type, or the action string when the controller is missing.
     */
    public interface ActionCallback {
        void onActionFinished(String id, boolean success);
    }

    private final Context context;
    /**
     * Copy-on-write lists let the observer callbacks iterate while other threads register or
     * unregister. Duplicates are kept out by the contains check in registerListener, not by the
     * list itself.
     */
    private final List<ThreatEventListener> eventListeners = new CopyOnWriteArrayList<ThreatEventListener>();
    private final List<ThreatListener> listeners = new CopyOnWriteArrayList<ThreatListener>();

    /**
     * The observer is added only here. If the controller is missing at construction, this object
     * hears no events, although each query still tries the controller.
     */
    ThreatManager(Context context) {
        this.context = context.getApplicationContext();
        ThreatController c = controller();
        if (c != null) {
            c.addThreatObserver(this);
        }
    }

    /**
     * The controller is looked up on every call rather than cached. The result is null when
     * VirusScanManager or its "sdk:ThreatMgr" entry is missing.
     */
    private ThreatController controller() {
        VirusScanManager vsm = VirusScanManager.getInstance(context);
        return vsm == null ? null : (ThreatController) vsm.getManager("sdk:ThreatMgr");
    }

    /** Puts a filter on the threats of its content type (see ThreatFilter.filteredContentType). */
    public void addFilter(ThreatController.ActionFilter filter) {
        ThreatController c = controller();
        if (c != null) {
            c.addActionFilter(filter);
        }
    }

    /** Takes off the filter put under this id (its content type). */
    public void removeFilter(String id) {
        // Removal goes straight to the dsf ThreatManager singleton by content-type id, not through
        // the controller that addFilter used.
        com.zenrivio.dsf.threat.ThreatManager.getInstance().removeThreatFilter(id);
    }

    /**
     * This sums the per-object threat lists rather than counting keys: two infected objects
     * holding three threats and one threat give 4.
     */
    public int getThreatCount() {
        int count = 0;
        for (String id : getPackages()) {
            count += getThreats(id).size();
        }
        return count;
    }

    public Threat getThreat(String id) {
        ThreatController c = controller();
        return c == null ? null : c.getThreat(id);
    }

    public boolean hasThreat(String id) {
        ThreatController c = controller();
        return c != null && c.isInfected(id);
    }

    /**
     * The result is never null. A missing controller or a null list becomes a new empty list, so
     * callers can iterate without checking.
     */
    public List<Threat> getThreats(String id) {
        ThreatController c = controller();
        List<Threat> threats = c == null ? null : c.getThreatInObject(id);
        return threats == null ? new ArrayList<Threat>() : threats;
    }

    /** The keys of the infected objects. */
    public List<String> getPackages() {
        ThreatController c = controller();
        List<String> ids = c == null ? null : c.getAllInfectedObjList();
        return ids == null ? new ArrayList<String>() : ids;
    }

    /**
     * Returns the same infected-object keys as getPackages, not content types.
     */
    public List<String> getThreatTypes() {
        return getPackages();
    }

    /**
     * With no controller, the callback fires at once on the calling thread with false. Otherwise
     * the outcome arrives when the controller's handler runs, reported under the key the caller
     * passed and not the handler's action type.
     */
    public void performAction(final String action, final String id, Object activity, final ActionCallback cb) {
        ThreatController c = controller();
        if (c == null) {
            if (cb != null) {
                cb.onActionFinished(id, false);
            }
            return;
        }
        c.reportNamedThreat(action, id, activity, new ThreatController.ActionResultHandler() {
            @Override
            public void onActionFinished(String actionType, boolean success) {
                if (cb != null) {
                    cb.onActionFinished(id, success);
                }
            }
        });
    }

    /**
     * Same shape as the key-based overload, except that the callback's id slot receives the
     * handler's actionType, or the action string when the controller is missing.
     */
    public void performAction(String action, final Threat threat, Object activity, final ActionCallback cb) {
        ThreatController c = controller();
        if (c == null) {
            if (cb != null) {
                cb.onActionFinished(action, false);
            }
            return;
        }
        c.reportThreat(action, threat, activity, new ThreatController.ActionResultHandler() {
            @Override
            public void onActionFinished(String actionType, boolean success) {
                if (cb != null) {
                    cb.onActionFinished(actionType, success);
                }
            }
        });
    }

    public void handleThreat(String action, Threat threat, Object activity, ActionCallback cb) {
        performAction(action, threat, activity, cb);
    }

    /** Drops the records of threats whose object is gone from the device. */
    public void refresh() {
        ThreatController c = controller();
        if (c == null) {
            return;
        }
        // Walks the same key list and per-key lists as getThreatCount, so each recorded threat is
        // passed to the controller once.
        for (String id : getPackages()) {
            for (Threat t : getThreats(id)) {
                c.isThreatActive(t);
            }
        }
    }

    public void clearThreats() {
        ThreatController c = controller();
        if (c != null) {
            c.clearData();
        }
    }

    /**
     * Null and already-registered listeners are ignored, so a listener registered twice still gets
     * one delivery per event.
     */
    public void registerListener(ThreatEventListener l) {
        if (l != null && !eventListeners.contains(l)) {
            eventListeners.add(l);
        }
    }

    public void unregisterListener(ThreatEventListener l) {
        eventListeners.remove(l);
    }

    /**
     * addListener, register and registerThreatListener all go to this same list, and their removal
     * counterparts go to unregisterListener.
     */
    public void addListener(ThreatEventListener l) {
        registerListener(l);
    }

    public void removeListener(ThreatEventListener l) {
        unregisterListener(l);
    }

    public void register(ThreatEventListener l) {
        registerListener(l);
    }

    public void unregister(ThreatEventListener l) {
        unregisterListener(l);
    }

    public void registerThreatListener(ThreatEventListener l) {
        registerListener(l);
    }

    public void unregisterThreatListener(ThreatEventListener l) {
        unregisterListener(l);
    }

    /**
     * Kept apart from the event listeners, and its events are never filtered by content type.
     */
    public void registerListener(ThreatListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void unregisterListener(ThreatListener l) {
        listeners.remove(l);
    }

    /**
     * Example: a listener whose list holds only type A hears a threat whose getContentType() is A
     * and none of any other type.
     */
    private static boolean monitors(ThreatEventListener l, Threat t) {
        List<String> types = l.getMonitoredTypes();
        return types == null || types.contains(t.getContentType());
    }

    /**
     * For each added threat, event listeners get onThreatDetected and then onThreatAdded. Plain
     * listeners are told afterwards, in registration order.
     */
    @Override
    public void added(Threat threat) {
        for (ThreatEventListener l : eventListeners) {
            if (monitors(l, threat)) {
                l.onThreatDetected(threat);
                l.onThreatAdded(threat);
            }
        }
        for (ThreatListener l : listeners) {
            l.onThreatAdded(threat);
        }
    }

    @Override
    public void removed(Threat threat) {
        for (ThreatEventListener l : eventListeners) {
            if (monitors(l, threat)) {
                l.onThreatRemoved(threat);
            }
        }
        for (ThreatListener l : listeners) {
            l.onThreatRemoved(threat);
        }
    }

    /**
     * The content-type check looks only at the new threat, so a change into a monitored type is
     * delivered even when the old threat's type was not monitored.
     */
    @Override
    public void changed(Threat oldThreat, Threat newThreat) {
        for (ThreatEventListener l : eventListeners) {
            if (monitors(l, newThreat)) {
                l.onThreatChanged(oldThreat, newThreat);
                l.onThreatReplaced(oldThreat, newThreat);
                l.onThreatChanged(newThreat);
            }
        }
        for (ThreatListener l : listeners) {
            l.onThreatChanged(oldThreat, newThreat);
        }
    }

    /**
     * Filtering per listener is done locally by monitors(); this method returns null.
     */
    @Override
    public List<String> getCaredContentTypes() {
        return null;
    }

    /** The threat is no longer recorded, or its object has vanished from the device (its record is then dropped). */
    public boolean isThreatGone(Threat threat) {
        ThreatController c = controller();
        // Short-circuits in order: a missing controller or a null threat yields true before any
        // lookup, and so does a key that hasThreat no longer finds.
        return c == null || threat == null || !hasThreat(threat.getKey()) || c.isThreatActive(threat);
    }

    /** Takes the action and waits for its outcome (not on the main thread). */
    public boolean performAction(String action, Threat threat, Object activity) {
        // A one-slot array is used because the anonymous callback can only write through an
        // effectively final local. The write comes before countDown, so after await the stored
        // outcome is visible.
        final boolean[] done = new boolean[1];
        final java.util.concurrent.CountDownLatch finished = new java.util.concurrent.CountDownLatch(1);
        performAction(action, threat, activity, new ActionCallback() {
            @Override
            public void onActionFinished(String id, boolean success) {
                done[0] = success;
                finished.countDown();
            }
        });
        try {
            // Blocks with no timeout until the callback fires. When the controller is missing, the
            // callback has already fired with false, so this returns at once.
            finished.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see it, and reports the
            // action as failed.
            Thread.currentThread().interrupt();
            return false;
        }
        return done[0];
    }

    /** Takes the action on the object ("type://id") and waits for its outcome (not on the main thread). */
    public boolean performAction(String action, String id, Object activity) {
        final java.util.concurrent.CompletableFuture<Boolean> outcome = new java.util.concurrent.CompletableFuture<Boolean>();
        // The lambda ignores the reported key and completes the future with the success flag
        // alone.
        performAction(action, id, activity, (objId, success) -> outcome.complete(success));
        try {
            return outcome.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (java.util.concurrent.ExecutionException e) {
            // An execution failure of the future is reported as false, the same as an interrupted
            // wait.
            return false;
        }
    }
}
