package com.renratro.android.util.util;

import android.os.Environment;

/**
 * The device's shared storage (SD card) state.
 */
public final class StorageUtil
{
    private StorageUtil()
    {
    }

    /** True when the shared storage is mounted for reading and writing. */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
