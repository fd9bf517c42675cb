package com.zenrivio.ap.init;

import android.content.Context;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.ap.data.APStorageAgent;

/** Sets app privacy up when its component starts: registers its config storage. */
public final class AppInitializer {
    private AppInitializer() {}

    public static void init(Context context) {
        ConfigStorage.registerAgent(context, new APStorageAgent(context, null));
    }
}
