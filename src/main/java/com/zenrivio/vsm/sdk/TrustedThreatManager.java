package com.zenrivio.vsm.sdk;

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
    private final Map<TrustedThreatListener, TrustedAppsStore.TrustedAppListener> listeners =
            new HashMap<TrustedThreatListener, TrustedAppsStore.TrustedAppListener>();

    TrustedThreatManager(TrustedAppsStore store) {
        this.store = store;
    }

    /** Forgets every trusted app. */
    public void clear() {
        store.clearData();
    }

    public List<TrustedAppsStore.TrustedApp> getTrustedThreats() {
        return store.getAllTrusted();
    }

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

    public void unregisterListener(TrustedThreatListener l) {
        TrustedAppsStore.TrustedAppListener sl;
        synchronized (listeners) {
            sl = listeners.remove(l);
        }
        if (sl != null) {
            store.removeListener(sl);
        }
    }
}
