/*
 * Holds one process-wide Config whose only flag is read from the boolean resource
 * sa_config_enabled. init(Context) builds it on the first call and ignores later calls.
 * getInstance() returns null until then.
 */
package com.zenrivio.android.config;

import android.content.Context;

import com.zenrivio.framework.resources.R;

/**
 * The SA configuration, read once from the app's resources.
 */
public final class ConfigHolder {
    public static final class Config {
        private final boolean saEnabled;

        Config(boolean saEnabled) {
            this.saEnabled = saEnabled;
        }

        public boolean isSaEnabled() {
            return saEnabled;
        }
    }

    private static ConfigHolder sInstance;
    public final Config config;

    private ConfigHolder(Config config) {
        this.config = config;
    }

    public static synchronized ConfigHolder getInstance() {
        return sInstance;
    }

    public static synchronized void init(Context context) {
        // Both static methods lock the class, so concurrent first calls build a single instance
        // and later resource values are never read.
        if (sInstance == null) {
            sInstance = new ConfigHolder(new Config(context.getResources().getBoolean(R.bool.sa_config_enabled)));
        }
    }
}
