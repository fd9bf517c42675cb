/*
 * Keeps one process-wide JSON settings object. It starts with false for two keys and then takes
 * the entries of the raw resource mfac_config, read as a JSON object. getInstance builds it once,
 * using double-checked locking on the class. get and set are synchronized and copy each value, so
 * callers and the stored tree never share elements; set changes memory only.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class AppSDKConfig {

    private static final String TAG = AppSDKConfig.class.getSimpleName();

    public enum Key {
        usePreloadedOnly,
        useAidlService,
        customClient
    }

    public enum ExtensionMode {
        always,
        never,
        requested
    };

    /**
     * Volatile so that a thread skipping the lock in getInstance still sees a fully built
     * instance.
     */
    private static volatile AppSDKConfig instance;

    private final JsonParser parser = new JsonParser();
    private JsonObject settings = new JsonObject();

    private AppSDKConfig(Context context) {
        // Defaults are written before the merge so that file entries with the same key replace
        // them; customClient has no default, so get returns null unless the file sets it.
        settings.addProperty(Key.usePreloadedOnly.name(), false);
        settings.addProperty(Key.useAidlService.name(), false);

        InputStream inStream = null;
        try {
            Resources resources = context.getResources();
            int filenameId = resources.getIdentifier("mfac_config", "raw", context.getPackageName());
            // A missing resource makes getIdentifier return 0, and openRawResource then throws
            // NotFoundException, which is caught below.
            inStream = resources.openRawResource(filenameId);
            InputStreamReader reader = new InputStreamReader(inStream, Charsets.utf8Charset);

            try {
                JsonObject json = (JsonObject) parser.parse(reader);
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    settings.add(entry.getKey(), entry.getValue());
                }

            } catch (JsonParseException e) {
                // On a parse error the settings added so far, at least the defaults, stay in
                // place.
                Logger.w(TAG, "Could not read MFAC configuration file");
            } finally {
                try {
                    reader.close();
                } catch (IOException x) {
                    Logger.w(TAG, "Could not close MFAC configuration file");
                }
            }
        } catch (Resources.NotFoundException x) {
            Logger.w(TAG, "MFAC configuration file not found");
        }
    }

    public static AppSDKConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSDKConfig.class) {
                if (instance == null) {
                    // Only the first caller's context is used; later contexts are ignored.
                    instance = new AppSDKConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns a <i>deep</i> copy of the JSON value. When the configuration JSON has no value for the
     * key, {@code null} is returned.
     */
    public synchronized JsonElement get(Key key) {
        return copyElement(settings.get(key.name()));
    }

    /**
     * Sets the configuration parameter. The parameter is not persisted and returns to the starting
     * value after restart.
     */
    public synchronized void set(Key key, JsonElement json) {
        settings.add(key.name(), copyElement(json));
    }

    private JsonElement copyElement(JsonElement in) {
        // Copies by serializing to text and parsing again, so editing a returned or passed
        // JsonObject leaves the settings unchanged.
        return in == null ? null : parser.parse(in.toString());
    }
}
