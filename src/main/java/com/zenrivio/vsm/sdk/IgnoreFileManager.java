package com.zenrivio.vsm.sdk;

import java.util.ArrayList;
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
        default void onIgnoreFileChanged(IgnoreFileEvent event) {
        }

        /** The same change under the trusted list's name: the ignored file as it shows it. */
        default void onThreatChanged(IgnoredFile file) {
        }
    }

    private final IgnoreList list;
    private final Map<IgnoreFileListener, IgnoreList.IgnoreListener> listeners =
            new HashMap<IgnoreFileListener, IgnoreList.IgnoreListener>();

    IgnoreFileManager(IgnoreList list) {
        this.list = list;
    }

    public List<IgnoredFile> getIgnoredFiles() {
        List<IgnoredFile> files = new ArrayList<IgnoredFile>();
        for (IgnoreList.IgnoredThreat threat : list.getAllIgnored()) {
            files.add(new IgnoredFile(threat));
        }
        return files;
    }

    public void registerListener(final IgnoreFileListener l) {
        IgnoreList.IgnoreListener il = new IgnoreList.IgnoreListener() {
            public void onIgnoreChanged(IgnoreList.IgnoredThreat threat) {
                l.onIgnoreFileChanged(new IgnoreFileEvent(threat));
                l.onThreatChanged(new IgnoredFile(threat));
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

    /** An ignored file as the trusted list shows it: its path and the detection it was ignored with. */
    public static final class IgnoredFile {
        public final String path;
        public final String typeId;
        public final String signature;
        public final String category;
        public final String label;

        IgnoredFile(IgnoreList.IgnoredThreat threat) {
            path = threat.infectedObjId;
            typeId = threat.typeString;
            signature = threat.name;
            category = threat.variant;
            label = threat.elementName;
        }
    }
}
