/*
 * Parses values on read and returns the caller's default when a key is missing or cannot be
 * parsed.
 */
package com.zenrivio.android.attributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The attribute values configured for one component or package.
 */
public class ComponentAttributes {
    private final Map<String, String> mValues;

    public ComponentAttributes(Map<String, String> values) {
        // A null map becomes empty; any other map is kept as passed, not copied.
        mValues = null == values ? new HashMap<String, String>() : values;
    }

    public Map<String, String> getAll() {
        return Collections.unmodifiableMap(mValues);
    }

    public String getString(String name, String defValue) {
        String value = mValues.get(name);
        return null == value ? defValue : value;
    }

    public boolean getBoolean(String name, boolean defValue) {
        String value = mValues.get(name);
        // Only "true" in any case gives true, so "yes" gives false rather than the default.
        return null == value ? defValue : Boolean.parseBoolean(value);
    }

    public int getInt(String name, int defValue) {
        try {
            // A missing key passes null, which throws and gives the default; "12" gives 12, and
            // "1.5" gives the default.
            return Integer.parseInt(mValues.get(name));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String name, long defValue) {
        try {
            return Long.parseLong(mValues.get(name));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
