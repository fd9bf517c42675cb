package com.zenrivio.android.storage;

/**
 * Settings storage seen as a configuration file with an editor and change listeners.
 */
public interface ConfigFile extends SettingsStorage {
    interface Listener {
        void onStorageChanged(ConfigFile file, String key);

        /** The keys the listener cares about; null for all. */
        default java.util.List<String> getWatchedKeys() {
            return null;
        }
    }

    interface Editor extends SettingsStorage.Transaction {
    }

    Editor edit();

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
