package com.zenrivio.sdk.wifi.settings;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.android.storage.StorageEncryptor;

/**
 * The Wi-Fi SDK's own settings ("wifi.sdk.storage", where the component writes the detection intervals).
 */
public class WifiStorage extends ContextPrefStorage {
    public static final String NAME = "wifi.sdk.storage";

    protected final StorageEncryptor encryptor;

    protected WifiStorage(Context context, StorageEncryptor encryptor) {
        super(context.getApplicationContext(), NAME);
        this.encryptor = encryptor;
    }
}
