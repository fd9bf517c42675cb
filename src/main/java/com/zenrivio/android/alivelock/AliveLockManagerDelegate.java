/*
 * Makes a new AliveLock on every call, even for a repeated tag; the context goes unused.
 */
package com.zenrivio.android.alivelock;

import android.content.Context;

public class AliveLockManagerDelegate {
    public AliveLockManagerDelegate(Context context) {
    }

    public AliveLock acquireAliveLock(String tag) {
        return new AliveLock(tag);
    }
}
