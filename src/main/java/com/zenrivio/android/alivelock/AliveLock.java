package com.zenrivio.android.alivelock;

import android.content.Context;

/**
 * Held while a part of the app needs its process kept alive; released when no longer needed.
 */
public class AliveLock {
    private final String owner;

    AliveLock(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    public void release(Context context) {
        AliveLockManagerDelegate.release(this);
    }
}
