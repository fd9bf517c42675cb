package com.zenrivio.android.alivelock;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while background work that holds it runs.
 */
public class AliveLock {
    private final String mTag;
    private PowerManager.WakeLock mWakeLock;

    AliveLock(String tag) {
        mTag = tag;
    }

    /**
     * @param level a PowerManager wake lock level (1: partial)
     * @param timeout milliseconds after which the lock lets go by itself
     */
    public synchronized void acquireWakeLock(Context context, int level, long timeout) {
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(level, mTag);
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire(timeout);
    }

    public synchronized void release(Context context) {
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
