/*
 * Stores user attributes in a private SharedPreferences file and reads them all back as a map of
 * strings.
 */
package com.elmetor.analytics.framework.userattribute;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The user attributes sent so far, kept across restarts and merged into every later hit.
 */
public class UserAttributeCaching {
    private final SharedPreferences preferences;

    public UserAttributeCaching(Context context) {
        preferences = context.getSharedPreferences("analytics_user_attributes", Context.MODE_PRIVATE);
    }

    public void addAllToCache(Map<String, String> attributes) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values, so an immediate read sees them.
        editor.apply();
    }

    public Map<String, String> getAllUserAttribute() {
        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // String.valueOf handles any stored type; every value written by addAllToCache is a
            // string.
            attributes.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return attributes;
    }
}
