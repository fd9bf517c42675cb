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

    /** A whole number of the store ("ws.cfg"), defValue when it holds none. */
    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences("ws.cfg", Context.MODE_PRIVATE).getInt(key, defValue);
    }

    /** Empties the store ("ws.cfg"). */
    public static void clear(Context context) {
        context.getSharedPreferences("ws.cfg", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
