package com.zenrivio.android.framework;

import android.content.Context;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.SettingsStorage;

/**
 * The application's framework settings, kept in the "app.config" storage.
 */
public final class AppConfigInjector {

    private final SettingsStorage mStorage;

    private AppConfigInjector(Context context) {
        mStorage = (SettingsStorage) new ConfigStorage(context.getApplicationContext()).getStorage("app.config");
    }

    public static AppConfigInjector getInstance(Context context) {
        return new AppConfigInjector(context);
    }

    /** Receivers are registered through the named broadcast manager rather than directly. */
    public boolean isPostPonableReceiverEnabled() {
        return mStorage.getBoolean("postponable_receiver_enabled", false);
    }
}
