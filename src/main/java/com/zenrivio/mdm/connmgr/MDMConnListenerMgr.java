package com.zenrivio.mdm.connmgr;

/**
 * Tells whether an MDM client is logged in to the connection service.
 */
public class MDMConnListenerMgr {
    private static final MDMConnListenerMgr sInstance = new MDMConnListenerMgr();
    private volatile boolean mClientConnected;

    public static MDMConnListenerMgr getInstance() {
        return sInstance;
    }

    public void setClientConnected(boolean connected) {
        mClientConnected = connected;
    }

    public boolean isClientConnected() {
        return mClientConnected;
    }
}
