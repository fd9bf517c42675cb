package com.zenrivio.android.storage;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the values of a JSON object into named config files, all of them on save().
 */
public class JsonStorage {

    private final ConfigStorage storage;
    private final List<ConfigFile.Editor> pending = new ArrayList<ConfigFile.Editor>();

    public JsonStorage(Context context) {
        storage = new ConfigStorage(context);
    }

    /**
     * Takes every key of json into the config file named configName; with a prefix, only the keys
     * that start with it (the prefix dropped).
     */
    public void store(JSONObject json, String configName, String prefix) {
        ConfigFile.Editor editor = ((ConfigFile) storage.getStorage(configName)).edit();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (prefix == null || key.startsWith(prefix)) {
                editor.putString(prefix == null ? key : key.substring(prefix.length()), json.optString(key));
            }
        }
        pending.add(editor);
    }

    public void save() {
        for (ConfigFile.Editor editor : pending) {
            editor.commit();
        }
        pending.clear();
    }
}
