package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.SettingsStorage;

/**
 * Finds whether the device can send and receive text and multimedia messages (it has telephony)
 * and keeps the answer in "vsm.cfg" under "has_message_functionality", whose change the scan
 * settings follow to show or hide the message scan option.
 */
public class MessageFunctionalityChecker {
    private static final String STORAGE = "vsm.cfg";
    private static final String KEY = "has_message_functionality";

    private final Context context;

    private MessageFunctionalityChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static MessageFunctionalityChecker getInstance(Context context) {
        return new MessageFunctionalityChecker(context);
    }

    public void check() {
        boolean has = DeviceCapabilities.getInstance(context).hasTelephony();
        SettingsStorage storage = (SettingsStorage) new ConfigStorage(context).getStorage(STORAGE);
        if (!storage.contains(KEY) || storage.getBoolean(KEY, false) != has) {
            storage.transaction().putBoolean(KEY, has).commit();
        }
    }
}
