package com.zenrivio.mdm.connmgr;

import android.content.Context;

/**
 * Holds the licence of the MDM vendor whose client started the command session, from start
 * until the session stops.
 */
public class RemoteCmdDispatcher {
    private static RemoteCmdDispatcher sInstance;
    private String mLicense;

    private RemoteCmdDispatcher() {
    }

    public static synchronized RemoteCmdDispatcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemoteCmdDispatcher();
        }
        return sInstance;
    }

    public synchronized void onStart(String license) {
        mLicense = license;
    }

    public synchronized void onStop() {
        mLicense = null;
    }

    public synchronized boolean isStarted() {
        return mLicense != null;
    }
}
