package com.zenrivio.android.framework;

import android.content.Context;

import com.zenrivio.framework.Delegable;

/**
 * Base of the framework's services: holds the application context and the initialized state.
 */
public abstract class GenericDelegable implements Delegable {
    private final Context mContext;
    private volatile boolean mInitialized;

    public GenericDelegable(Context context) {
        mContext = context.getApplicationContext();
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public void initialize() {
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * @param initialize true to initialize now when that has not happened yet
     * @return whether the service is initialized
     */
    protected synchronized boolean initializationCheck(boolean initialize) {
        if (!mInitialized && initialize) {
            initialize();
        }
        return mInitialized;
    }

    @Override
    public void reset() {
    }

    @Override
    public void onConfigurationChanged() {
    }

    @Override
    public void onLowMemory() {
    }
}
