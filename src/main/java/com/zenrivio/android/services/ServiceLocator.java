package com.zenrivio.android.services;

import android.content.Context;

import com.zenrivio.android.framework.Framework;

/**
 * Finds a service of the application's framework by its name.
 */
public class ServiceLocator {
    private final Context context;

    public ServiceLocator(Context context) {
        this.context = context;
    }

    /** The framework's service of that name, or null when the framework has none. */
    public Object get(String name) {
        return Framework.getInstance(context).getService(name);
    }
}
