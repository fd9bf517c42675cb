package com.zenrivio.android.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.framework.ItemInflater;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds storage items by name among those the registered StorageAgents offer. A name that no
 * agent offers gets its own preferences-backed ConfigFile.
 */
public class ConfigStorage implements ItemInflater.Parent<StorageAgent> {
    private static final CopyOnWriteArrayList<StorageAgent> sAgents = new CopyOnWriteArrayList<StorageAgent>();
    private static final Map<String, StorageItem> sItems = new HashMap<String, StorageItem>();

    private static Context sApp;

    private final Context mContext;

    public ConfigStorage(Context context) {
        mContext = context.getApplicationContext();
        forApp(mContext);
    }

    /**
     * The framework's XML item: storage agents written inside it are registered.
     */
    public ConfigStorage(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    public void addItem(StorageAgent agent) {
        registerAgent(mContext, agent);
    }

    /**
     * Items and agents belong to one application; a new one starts empty.
     */
    private static void forApp(Context app) {
        synchronized (sItems) {
            if (sApp != app) {
                sApp = app;
                sItems.clear();
                sAgents.clear();
            }
        }
    }

    /**
     * Called by the framework for each storage agent in its component list.
     */
    public static void registerAgent(Context context, StorageAgent agent) {
        forApp(context.getApplicationContext());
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

    /** The application whose storage items are registered (null before the first). */
    public static Context getAppContext() {
        return sApp;
    }
}
