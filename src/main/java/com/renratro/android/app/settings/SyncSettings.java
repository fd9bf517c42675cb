package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last sync's counts, by item and side (the phone, the web), and whether a sync waits.
 */
public final class SyncSettings
{
    private final SharedPreferences prefs;
    private final Context context;

    private SyncSettings(Context context)
    {
        this.context = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("sync_settings", Context.MODE_PRIVATE);
    }

    public static SyncSettings getInstance(Context context)
    {
        return new SyncSettings(context);
    }

    /** A new sync starts from no counts. */
    public void resetCounts()
    {
        boolean pending = prefs.getBoolean("sync_pending", false);
        prefs.edit().clear().putBoolean("sync_pending", pending).apply();
    }

    public void addCount(String name, int count)
    {
        prefs.edit().putInt(name, prefs.getInt(name, 0) + count).apply();
    }

    public void setSyncPending(boolean pending)
    {
        prefs.edit().putBoolean("sync_pending", pending).apply();
    }

    public int getContactsAddedOnPhone() { return prefs.getInt("contacts_added_on_phone", 0); }
    public int getContactsEditedOnPhone() { return prefs.getInt("contacts_edited_on_phone", 0); }
    public int getContactsDeletedOnPhone() { return prefs.getInt("contacts_deleted_on_phone", 0); }
    public int getContactsAddedOnWeb() { return prefs.getInt("contacts_added_on_web", 0); }
    public int getContactsEditedOnWeb() { return prefs.getInt("contacts_edited_on_web", 0); }
    public int getContactsDeletedOnWeb() { return prefs.getInt("contacts_deleted_on_web", 0); }
    public int getPhotosAddedOnPhone() { return prefs.getInt("photos_added_on_phone", 0); }
    public int getPhotosDeletedOnPhone() { return prefs.getInt("photos_deleted_on_phone", 0); }
    public int getPhotosAddedOnWeb() { return prefs.getInt("photos_added_on_web", 0); }
    public int getPhotosDeletedOnWeb() { return prefs.getInt("photos_deleted_on_web", 0); }
    public int getVideosAddedOnPhone() { return prefs.getInt("videos_added_on_phone", 0); }
    public int getVideosDeletedOnPhone() { return prefs.getInt("videos_deleted_on_phone", 0); }
    public int getVideosAddedOnWeb() { return prefs.getInt("videos_added_on_web", 0); }
    public int getVideosDeletedOnWeb() { return prefs.getInt("videos_deleted_on_web", 0); }

    /** The battery level (percent) the user last agreed to start a sync at. */
    public void setBatteryThreshold(int level)
    {
        prefs.edit().putInt("battery_threshold", level).apply();
    }

    /** The name of the networks the backup of that secondary type may use (null: the default setting). */
    public String getConnectionSettings(String secondaryType)
    {
        return com.renratro.android.app.prefs.AppSettings2.getInstance(context).getAutoSyncConnectionTypes(secondaryType).name();
    }

    /** The lowest battery level (percent) a sync starts at. */
    public int getMinimumBatteryLevel()
    {
        return com.renratro.android.app.prefs.AppSettings2.getInstance(context).getMinBatteryLevel();
    }
}
