/*
 * Reads the push registration state from the "msg.gcm" config storage and hands registering to a
 * fresh MessagingManager. file() looks the storage up anew on every call rather than keeping it.
 */
package com.zenrivio.messaging;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;

/**
 * The push registration kept in "msg.gcm" (reg_id, reg_appVer), registered through the messaging
 * manager.
 */
public class DefaultMessagingClient implements MessagingClient {
    private final Context context;

    public DefaultMessagingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private ConfigFile file() {
        return (ConfigFile) new ConfigStorage(context).getStorage("msg.gcm");
    }

    @Override
    public boolean isRegistered() {
        // Registered means the stored app version is nonzero. The token may still be absent, in
        // which case getToken returns null.
        return file().getInt("reg_appVer", 0) != 0;
    }

    @Override
    public String getToken() {
        return file().getString("reg_id", null);
    }

    @Override
    public void register() {
        new MessagingManager(context).register();
    }
}
