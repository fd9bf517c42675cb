package com.zenrivio.android.storage;

import android.content.Context;

/**
 * Preferences kept under a name of their own (a feature's licence settings).
 */
public class NamedPrefStorage extends ContextPrefStorage {
    public NamedPrefStorage(Context context, String name) {
        super(context, name);
    }
}
