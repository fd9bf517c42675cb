package com.renratro.android.sync.config.mode;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.common.application.BaseApplication;

/**
 * Which automatic sync the user turned on: the sync itself, and the scheduled backup (a frequency set).
 */
public final class SyncModeProvider
{
    private static final SyncModeProvider instance = new SyncModeProvider();

    private SyncModeProvider()
    {
    }

    public static SyncModeProvider getInstance()
    {
        return instance;
    }

    public boolean isAutoSyncEnabled()
    {
        return AppSettings2.getInstance(BaseApplication.getInstance()).isAutoSyncEnabled();
    }

    public boolean isAutoBackupEnabled()
    {
        return AppSettings2.getInstance(BaseApplication.getInstance()).getAutoSyncFrequency() != com.renratro.android.util.enums.AutoSyncFrequency.NEVER;
    }

    /** Contacts are backed up over REST (else over AsyncML). */
    public boolean useRestContacts()
    {
        return AppSettings2.getInstance(BaseApplication.getInstance()).isRestContactSync();
    }

    /** Images and videos are backed up over REST (else over AsyncML). */
    public boolean useRestFiles()
    {
        return AppSettings2.getInstance(BaseApplication.getInstance()).isRestFileSync();
    }
}
