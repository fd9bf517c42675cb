package com.zenrivio.android.alivelock;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out alive locks and keeps count of those held.
 */
public class AliveLockManagerDelegate {
    private static final List<AliveLock> held = new ArrayList<AliveLock>();

    public AliveLockManagerDelegate(Context context) {
    }

    public AliveLock acquireAliveLock(String owner) {
        AliveLock lock = new AliveLock(owner);
        synchronized (held) {
            held.add(lock);
        }
        return lock;
    }

    static void release(AliveLock lock) {
        synchronized (held) {
            held.remove(lock);
        }
    }
}
