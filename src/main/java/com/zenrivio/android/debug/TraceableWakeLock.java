package com.zenrivio.android.debug;

import android.content.Context;
import android.os.PowerManager;

/**
 * A wake lock tagged with its owner and purpose, so that held locks can be traced.
 */
public class TraceableWakeLock {
    private final PowerManager.WakeLock wakeLock;

    public TraceableWakeLock(Context context, int levelAndFlags, String owner, String purpose) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(levelAndFlags, owner + ":" + purpose);
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public boolean isHeld() {
        return wakeLock.isHeld();
    }

    public void release() {
        wakeLock.release();
    }
}
