package com.zenrivio.vsm.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.manager.IgnoreList;

/**
 * The screens' view of the ignored files, over the ignore list of the virus scan managers.
 */
public final class IgnoreFileManager {
    /** What changed: the ignored threat that was added or removed. */
    public static final class IgnoreFileEvent {
        public final IgnoreList.IgnoredThreat threat;

        IgnoreFileEvent(IgnoreList.IgnoredThreat threat) {
            this.threat = threat;
        }
    }

    /** Told when the ignored files change. */
    public interface IgnoreFileListener {
        void onIgnoreFileChanged(IgnoreFileEvent event);
    }

    private final IgnoreList list;
    private final Map<IgnoreFileListener, IgnoreList.IgnoreListener> listeners =
            new HashMap<IgnoreFileListener, IgnoreList.IgnoreListener>();

    IgnoreFileManager(IgnoreList list) {
        this.list = list;
    }

    public List<IgnoreList.IgnoredThreat> getIgnoredFiles() {
        return list.getAllIgnored();
    }

    public void registerListener(final IgnoreFileListener l) {
        IgnoreList.IgnoreListener il = new IgnoreList.IgnoreListener() {
            public void onIgnoreChanged(IgnoreList.IgnoredThreat threat) {
                l.onIgnoreFileChanged(new IgnoreFileEvent(threat));
            }
        };
        synchronized (listeners) {
            if (listeners.containsKey(l)) {
                return;
            }
            listeners.put(l, il);
        }
        list.addListener(il);
    }

    public void unregisterListener(IgnoreFileListener l) {
        IgnoreList.IgnoreListener il;
        synchronized (listeners) {
            il = listeners.remove(l);
        }
        if (il != null) {
            list.removeListener(il);
        }
    }
}
