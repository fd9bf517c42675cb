package com.zenrivio.android.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds storage items by name among those the registered StorageAgents offer. A name that no
 * agent offers gets its own preferences-backed ConfigFile.
 */
public class ConfigStorage {
    private static final CopyOnWriteArrayList<StorageAgent> sAgents = new CopyOnWriteArrayList<StorageAgent>();
    private static final Map<String, StorageItem> sItems = new HashMap<String, StorageItem>();

    private final Context mContext;

    public ConfigStorage(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Called by the framework for each storage agent in its component list.
     */
    public static void registerAgent(Context context, StorageAgent agent) {
        if (sAgents.addIfAbsent(agent)) {
            synchronized (sItems) {
                for (StorageItem item : agent.getStorageItems(context.getApplicationContext())) {
                    sItems.put(item.getName(), item);
                }
            }
        }
    }

    public StorageItem getStorage(String name) {
        synchronized (sItems) {
            StorageItem item = sItems.get(name);
            if (null == item) {
                item = new ContextPrefStorage(mContext, name);
                sItems.put(name, item);
            }
            return item;
        }
    }

    public static java.util.Collection<StorageItem> getAll() {
        synchronized (sItems) {
            return new java.util.ArrayList<StorageItem>(sItems.values());
        }
    }
}
