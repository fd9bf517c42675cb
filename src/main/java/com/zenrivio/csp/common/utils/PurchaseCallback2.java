package com.zenrivio.csp.common.utils;

import android.content.Context;

/**
 * Keeps the id of the thread that runs the CSP scheduler's tasks while it runs them (-1 when none
 * does).
 */
public final class PurchaseCallback2 {
    private static PurchaseCallback2 instance;

    private volatile long threadId = -1;

    private PurchaseCallback2() {
    }

    public static synchronized PurchaseCallback2 getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseCallback2();
        }
        return instance;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
