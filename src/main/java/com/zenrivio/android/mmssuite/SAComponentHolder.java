package com.zenrivio.android.mmssuite;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The web security (site advisor) settings, one config file whose screens listen for changes.
 */
public class SAComponentHolder extends ContextPrefStorage {

    public SAComponentHolder(Context context, String name) {
        super(context, name);
    }

    public void registerListener(Listener listener) {
        addListener(listener);
    }

    public void unregisterListener(Listener listener) {
        removeListener(listener);
    }
}
