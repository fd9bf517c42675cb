package com.renratro.android.sync.util;

import android.content.Context;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.common.application.BaseApplication;

/**
 * The sync's configuration: a backup to the sync server (no download back), on while the
 * automatic sync is on.
 */
public final class SyncConfig
{
    private static final SyncConfig instance = new SyncConfig();

    public static SyncConfig getInstance()
    {
        return instance;
    }

    /** Items are only backed up; nothing is fetched back from the server. */
    public boolean isTwoWaySyncEnabled()
    {
        return false;
    }

    public boolean isAutoSyncEnabled()
    {
        return AppSettings2.getInstance(BaseApplication.getInstance()).isAutoSyncEnabled();
    }

    /** The sync server's address (the setting "sync_server_url", else the configured one). */
    public static String getServerUrl(Context context)
    {
        return AppSettings2.getInstance(context).getSyncServerUrl(
                context.getString(com.renratro.android.sync.R.string.sync_server_url));
    }
}
