package com.zenrivio.android.storage;

import android.content.Context;

import com.zenrivio.android.attributes.ComponentAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes attribute values into settings storages as strings and commits them together.
 */
public class SettingsBatchWriter {
    private final List<SettingsStorage.Transaction> mTransactions = new ArrayList<SettingsStorage.Transaction>();

    public SettingsBatchWriter(Context context) {
    }

    /**
     * @param overwrite false keeps the values the storage already holds
     */
    public void set(SettingsStorage storage, ComponentAttributes attributes, boolean overwrite) {
        SettingsStorage.Transaction tr = storage.transaction();
        for (Map.Entry<String, String> e : attributes.getAll().entrySet()) {
            if (overwrite || !storage.contains(e.getKey())) {
                tr.putString(e.getKey(), e.getValue());
            }
        }
        mTransactions.add(tr);
    }

    public void commit() {
        for (SettingsStorage.Transaction tr : mTransactions) {
            tr.commit();
        }
        mTransactions.clear();
    }
}
