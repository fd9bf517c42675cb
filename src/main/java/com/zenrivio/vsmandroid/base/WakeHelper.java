package com.zenrivio.vsmandroid.base;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a screen's work runs: a partial wake lock held until released or
 * until its timeout.
 */
public class WakeHelper {
    private PowerManager.WakeLock wakeLock;

    public synchronized void acquire(Context context, long timeoutMillis) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vsm:WakeHelper");
        }
        wakeLock.acquire(timeoutMillis);
    }

    public synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
