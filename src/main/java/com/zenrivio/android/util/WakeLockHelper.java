package com.zenrivio.android.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A wake lock named after its owner ("tag:name").
 */
public class WakeLockHelper {
    private final PowerManager.WakeLock lock;

    public WakeLockHelper(Context context, int levelAndFlags, String tag, String name) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = pm.newWakeLock(levelAndFlags, tag + ":" + name);
        lock.setReferenceCounted(false);
    }

    public void acquire() {
        lock.acquire(10L * 60L * 1000L);
    }

    public boolean isHeld() {
        return lock.isHeld();
    }

    public void release() {
        lock.release();
    }
}
