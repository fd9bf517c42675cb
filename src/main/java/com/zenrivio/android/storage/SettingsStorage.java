package com.zenrivio.android.storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Set;

/**
 * Key/value settings that can be backed up, restored, reset and watched.
 */
public interface SettingsStorage extends StorageItem {
    interface OnStorageChangeListener {
        void onStorageChanged(SettingsStorage storage, String key);
    }

    interface Transaction {
        Transaction putString(String key, String value);
        Transaction putInt(String key, int value);
        Transaction putLong(String key, long value);
        Transaction putFloat(String key, float value);
        Transaction putBoolean(String key, boolean value);
        Transaction putStringSet(String key, Set<String> value);
        Transaction remove(String key);
        Transaction clear();
        boolean commit();
        void apply();
        SettingsStorage owner();
    }

    boolean isBackupable();

    boolean isSelfManaged();

    void backup(ObjectOutputStream oos) throws IOException;

    void restore(ObjectInputStream ois, int mode) throws Exception;

    void reset();

    void upgrade(int oldVersion, int newVersion);

    void registerOnStorageChangeListener(OnStorageChangeListener listener);

    void unregisterOnStorageChangeListener(OnStorageChangeListener listener);

    Map<String, ?> getAll();

    boolean contains(String key);

    String getString(String key, String defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    float getFloat(String key, float defValue);

    boolean getBoolean(String key, boolean defValue);

    Set<String> getStringSet(String key, Set<String> defValue);

    Transaction transaction();
}
