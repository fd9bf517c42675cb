package com.renratro.android.sync.util;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.service.beans.BackupSyncService;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * Whether a sync runs now, and the start of the automatic one.
 */
public final class SyncStatus2
{
    private static volatile boolean syncRunning;

    private SyncStatus2()
    {
    }

    public static boolean isSyncRunning(Context context)
    {
        return syncRunning;
    }

    public static void setSyncRunning(boolean running)
    {
        syncRunning = running;
    }

    /** No setup scan of the sync runs in this program. */
    public static boolean isSetupSyncScanRunning()
    {
        return false;
    }

    /** Starts the backup service as an automatic sync. */
    public static void startSync(Context context)
    {
        Class<?> service = ServiceLocator.getInstance().findClass(BackupSyncService.class, null);
        if (service != null)
        {
            context.startService(new Intent(context, service).putExtra("com.renratro.android.extra.auto.sync", true));
        }
    }

    /** Contacts are backed up only while the program may read them. */
    public static boolean isContactSyncAllowed(Context context)
    {
        return PermissionHandler.getInstance(context).hasPermission(PermissionHandler.PermissionList.PERMISSION_CONTACT);
    }
}
