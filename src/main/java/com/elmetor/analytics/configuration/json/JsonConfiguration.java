/*
 * Reads the analytics settings as nested nodes of an org.json object. Scalars come back as text,
 * objects as child nodes, and arrays of objects as lists of nodes.
 */
package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration node read from a JSON object.
 */
public class JsonConfiguration implements IConfiguration {
    private final JSONObject json;

    public JsonConfiguration(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getValue(String key) {
        // A missing key and a JSON null both give null. Other values come back as text, so 5
        // becomes "5" and true becomes "true".
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    @Override
    public IConfiguration getConfiguration(String key) {
        JSONObject child = json.optJSONObject(key);
        // A key that holds a non-object value yields null, just like a missing key.
        return child == null ? null : new JsonConfiguration(child);
    }

    @Override
    public List<IConfiguration> getConfigurations(String key) {
        List<IConfiguration> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // Non-object array items are skipped, so [{"a":1},2] gives one node. A missing array gives
        // an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject child = array.optJSONObject(i);
            if (child != null) {
                list.add(new JsonConfiguration(child));
            }
        }
        return list;
    }
}
