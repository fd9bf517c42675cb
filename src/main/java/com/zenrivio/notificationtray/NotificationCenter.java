package com.zenrivio.notificationtray;

import android.app.NotificationManager;
import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;
import java.util.Observable;

/**
 * The app's notifications: those in the system's tray, and the entries of its own notification
 * list, which tells its observers of each change.
 */
public class NotificationCenter extends Observable {
    private static NotificationCenter sInstance;

    private final Context mContext;
    private final ArrayList<NotificationEntry> mEntries = new ArrayList<>();

    private NotificationCenter(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized NotificationCenter getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new NotificationCenter(context);
        }
        return sInstance;
    }

    /** How many of the app's notifications the tray shows. */
    public int getNotificationCount() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null ? nm.getActiveNotifications().length : 0;
    }

    /** How many of the app's own entries are posted and not yet cancelled or removed. */
    public int getUnreadCount() {
        synchronized (mEntries) {
            return mEntries.size();
        }
    }

    /** Adds the entry, or replaces the one with its id. */
    public void post(NotificationEntry entry) {
        synchronized (mEntries) {
            removeEntry(entry.id);
            mEntries.add(entry);
        }
        setChanged();
        notifyObservers();
    }

    /** Removes the entry with this id and tells the observers. */
    public void cancel(int id) {
        cancel(id, true);
    }

    /** Removes the entry with this id; notify tells the observers. */
    public void cancel(int id, boolean notify) {
        boolean removed;
        synchronized (mEntries) {
            removed = removeEntry(id);
        }
        if (removed && notify) {
            setChanged();
            notifyObservers();
        }
    }

    /** Removes every entry and tells the observers. */
    public void clearAll() {
        synchronized (mEntries) {
            mEntries.clear();
        }
        setChanged();
        notifyObservers();
    }

    private boolean removeEntry(int id) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).id == id) {
                mEntries.remove(i);
                return true;
            }
        }
        return false;
    }

    /** The entry with this id, or null. */
    public NotificationEntry getNotification(int id) {
        synchronized (mEntries) {
            for (NotificationEntry entry : mEntries) {
                if (entry.id == id) {
                    return entry;
                }
            }
        }
        return null;
    }

    public NotificationEntry[] getNotifications() {
        synchronized (mEntries) {
            return mEntries.toArray(new NotificationEntry[0]);
        }
    }

    /** The lowest priority that the list shows as a notification rather than a recommendation. */
    public int getSevereQuota() {
        return ConfigManager.getInstance(mContext).getIntConfig(ConfigManager.Configuration.MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL);
    }

    /** A plain notification of the app, by id. */
    public void show(int id, String message) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.createNotificationChannel(new android.app.NotificationChannel("app", "App", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(id, new androidx.core.app.NotificationCompat.Builder(mContext, "app")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentText(message).setAutoCancel(true).build());
    }
    private final ArrayList<NotificationEntry> mHidden = new ArrayList<>();

    /** The list lives in memory only: tells the observers to read it again. */
    public void load() {
        setChanged();
        notifyObservers();
    }

    /** Takes the entry off the list but keeps it for restoreAll. */
    public void remove(NotificationEntry entry) {
        boolean removed;
        synchronized (mEntries) {
            removed = removeEntry(entry.id);
            if (removed) {
                mHidden.add(entry);
            }
        }
        if (removed) {
            setChanged();
            notifyObservers();
        }
    }

    /** Puts back every entry that remove took off. */
    public void restoreAll() {
        synchronized (mEntries) {
            for (NotificationEntry entry : mHidden) {
                removeEntry(entry.id);
                mEntries.add(entry);
            }
            mHidden.clear();
        }
        setChanged();
        notifyObservers();
    }
}
