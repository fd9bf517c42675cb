package com.zenrivio.android.framework;

import android.content.Context;

import com.zenrivio.framework.Delegable;

/**
 * A service the framework builds from its (Context) constructor and finds by getName().
 */
public abstract class GenericDelegable implements Delegable {
    private final Context mContext;

    protected GenericDelegable(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public void initialize() {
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
