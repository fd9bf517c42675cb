package com.zenrivio.sdk.framework.core;

import android.content.Context;

import com.zenrivio.android.framework.AppFramework;

/**
 * Finds the SDK services that the framework built, by name.
 */
public final class Sdk {
    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    public Object getService(Context context, String name) {
        return AppFramework.getInstance(context).getService(name);
    }
}
