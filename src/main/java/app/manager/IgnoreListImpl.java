/*
 * Keeps the list of ignored threats in a persistent IgnoreStore, keyed by the infected object's
 * ID, which is treated as a file path. A single lazily created instance holds the listeners and
 * the store, and every store call runs under dataLock. While isEnabled() is false, ignoreThreat,
 * unignoreThreat and isIgnored return false, getAllIgnored returns an empty list, and no listener
 * is notified. Entries whose file no longer exists are never added and are pruned on the next
 * getAllIgnored call.
 */
package app.manager;

import android.content.Context;
import android.text.TextUtils;

import app.security.vsm.internal.storage.ignore.IgnoreStore;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link IgnoreList} implementation.
 */
public class IgnoreListImpl extends ManagerBase implements IgnoreList {
    private static IgnoreListImpl instance;
    /**
     * Guards creation of the single instance so that concurrent first calls build only one.
     */
    private static final Object instanceLock = new Object();

    /**
     * Serializes the store calls in ignoreThreat, unignoreThreat, clearData, getAllIgnored and
     * isIgnored.
     */
    private final Object dataLock = new Object();

    private SnapshotList<IgnoreListener> listeners;

    private IgnoreStore store;

    /**
     * Gets an instance of the class.
     *
     * @param context <code>Context</code> to access system resources.
     * @return An instance of this class.
     */
    public static IgnoreListImpl getInstance(Context context) {
        // A null context yields null only while no instance exists; once one is built, the context
        // argument is ignored.
        synchronized (instanceLock) {
            if (instance == null) {
                if (context == null) {
                    return null;
                }
                instance = new IgnoreListImpl(context);
                instance.initialize();
            }
            return instance;
        }
    }

    private IgnoreListImpl(Context context) {
        // Prevent memory leak.
        context = context.getApplicationContext();
        listeners = new SnapshotArrayList<IgnoreListener>();
        store = IgnoreStore.getInstance(context);
    }

    private void initialize() {
    }

    private boolean isExistingFile(String path) {
        // A null or empty ID counts as missing, so isIgnored answers false without querying the
        // store.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(path);
        return f.exists();
    }

    private boolean isThreatFileExisting(IgnoredThreat threat) {
        // Threat object has file path.
        if (threat == null || TextUtils.isEmpty(threat.infectedObjId)) {
            return false;
        }

        File file = new File(threat.infectedObjId);
        return file.exists();
    }

    private void notifyListeners(IgnoredThreat threat) {
        if (!isEnabled()) {
            return;
        }
        for (IgnoreListener l : listeners.getSnapshot()) {
            l.onIgnoreChanged(threat);
        }
    }

    @Override
    public boolean ignoreThreat(IgnoredThreat threat) {
        if (!isEnabled()) {
            return false;
        }

        if (!isThreatFileExisting(threat)) {
            return false;
        }

        boolean added = false;
        try {
            synchronized (dataLock) {
                long ret = store.add(threat);
                // Any non-negative store result counts as persisted.
                added = (ret >= 0);
            }
        } finally {
            // Listeners hear every attempt that passed the enabled and file checks, even when the
            // add fails or throws.
            notifyListeners(threat);
        }
        return added;
    }

    @Override
    public void clearData() {
        synchronized (dataLock) {
            store.clear();
        }
    }

    @Override
    public List<IgnoredThreat> getAllIgnored() {
        if (!isEnabled()) {
            return new ArrayList<IgnoredThreat>(0);
        }

        List<IgnoredThreat> list = new ArrayList<IgnoredThreat>(0);
        synchronized (dataLock) {
            List<IgnoredThreat> allIgnored = store.getAll();
            for (IgnoredThreat i : allIgnored) {
                // Stale entries are deleted from the store and left out of the result, so each
                // call also cleans the store.
                if (isThreatFileExisting(i)) {
                    list.add(i);
                } else {
                    store.remove(i.infectedObjId);
                }
            }
        }
        return list;
    }

    @Override
    public boolean isIgnored(String objId) {
        if (!isEnabled() || !isExistingFile(objId)) {
            return false;
        }

        synchronized (dataLock) {
            return store.contains(objId);
        }
    }

    @Override
    public boolean unignoreThreat(IgnoredThreat threat) {
        if (!isEnabled()) {
            return false;
        }

        boolean removed = false;
        try {
            synchronized (dataLock) {
                // The threat must be non-null because its ID is read directly.
                long ret = store.remove(threat.infectedObjId);
                // Unlike ignoreThreat, only a positive result counts, so removing an ID that was
                // never ignored returns false.
                removed = (ret > 0);
            }
        } finally {
            notifyListeners(threat);
        }
        return removed;
    }

    @Override
    public void addListener(IgnoreListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(IgnoreListener l) {
        listeners.remove(l);
    }

    @Override
    protected void onDisabled() {
        // We have nothing to clean.
    }
}
