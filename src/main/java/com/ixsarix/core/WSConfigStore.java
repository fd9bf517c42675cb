package com.ixsarix.core;

import android.content.Context;

import com.zenrivio.android.storage.NamedPrefStorage;

/**
 * The anti-theft settings store ("ws.cfg"), kept in preferences of that name.
 */
public class WSConfigStore extends NamedPrefStorage {
    public WSConfigStore(Context context, String name) {
        super(context, name);
    }
}
