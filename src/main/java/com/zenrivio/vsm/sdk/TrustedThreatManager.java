/*
 * Wraps the TrustedAppsStore for the screens. getTrustedThreats copies each stored app's package
 * name into a new TrustedThreat, while clear and untrustPackage delegate straight to the store.
 * Listeners are bridged in two layers: a TrustedListener is wrapped in a TrustedThreatListener,
 * which is wrapped again in a store TrustedAppListener. Each map keeps its wrapper so that the
 * same instance can be removed later.
 */
package com.zenrivio.vsm.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.manager.TrustedAppsStore;

/**
 * The screens' view of the trusted apps, over the trusted-apps store of the virus scan managers.
 */
public final class TrustedThreatManager {
    /** Told when the trusted apps change. */
    public interface TrustedThreatListener {
        void onTrustedThreatsChanged();
    }

    private final TrustedAppsStore store;
    /**
     * Maps each caller's listener to the store wrapper made for it. Removal needs this exact
     * wrapper, because a freshly built one would not match what the store holds.
     */
    private final Map<TrustedThreatListener, TrustedAppsStore.TrustedAppListener> listeners =
            new HashMap<TrustedThreatListener, TrustedAppsStore.TrustedAppListener>();

    TrustedThreatManager(TrustedAppsStore store) {
        this.store = store;
    }

    /** Forgets every trusted app. */
    public void clear() {
        store.clearData();
    }

    public List<TrustedThreat> getTrustedThreats() {
        List<TrustedThreat> threats = new ArrayList<TrustedThreat>();
        for (TrustedAppsStore.TrustedApp app : store.getAllTrusted()) {
            threats.add(new TrustedThreat(app.packageName));
        }
        return threats;
    }

    /**
     * The wrapper is built before the lock but reaches the store only when the listener was not
     * mapped yet, so a repeat registration is dropped and the store never gets two wrappers for
     * one listener.
     */
    public void registerListener(final TrustedThreatListener l) {
        TrustedAppsStore.TrustedAppListener sl = new TrustedAppsStore.TrustedAppListener() {
            public void onTrustedAppChange() {
                l.onTrustedThreatsChanged();
            }
        };
        synchronized (listeners) {
            if (listeners.containsKey(l)) {
                return;
            }
            listeners.put(l, sl);
        }
        store.addListener(sl);
    }

    /**
     * A listener that was never registered gives null from the map, and nothing is removed from
     * the store.
     */
    public void unregisterListener(TrustedThreatListener l) {
        TrustedAppsStore.TrustedAppListener sl;
        synchronized (listeners) {
            sl = listeners.remove(l);
        }
        if (sl != null) {
            store.removeListener(sl);
        }
    }

    /** A trusted app as the trusted list shows it. */
    public static final class TrustedThreat {
        public final String packageName;

        TrustedThreat(String packageName) {
            this.packageName = packageName;
        }
    }

    /** The trusted list's listener: told when the trusted apps change. */
    public interface TrustedListener {
        void onChanged();
    }

    /**
     * Second layer for TrustedListener callers: each one maps to the TrustedThreatListener that
     * registerListener then wraps for the store.
     */
    private final Map<TrustedListener, TrustedThreatListener> changeListeners =
            new HashMap<TrustedListener, TrustedThreatListener>();

    /**
     * On a store change the chain runs: store wrapper, then onTrustedThreatsChanged, then
     * l.onChanged.
     */
    public void addListener(final TrustedListener l) {
        TrustedThreatListener tl = new TrustedThreatListener() {
            public void onTrustedThreatsChanged() {
                l.onChanged();
            }
        };
        synchronized (changeListeners) {
            if (changeListeners.containsKey(l)) {
                return;
            }
            changeListeners.put(l, tl);
        }
        registerListener(tl);
    }

    /**
     * Unregistering the middle wrapper also removes its store wrapper through the first map.
     */
    public void removeListener(TrustedListener l) {
        TrustedThreatListener tl;
        synchronized (changeListeners) {
            tl = changeListeners.remove(l);
        }
        if (tl != null) {
            unregisterListener(tl);
        }
    }

    /** The app is no longer trusted; false when it was not. */
    public boolean untrustPackage(String packageName) {
        return store.delete(packageName);
    }
}
