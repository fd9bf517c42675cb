/*
 * Holds the app key, the settings given at setup, and the page URL, which is built once in the
 * constructor from a base URL, the key and any extra data, and is never recomputed. The shorter
 * constructors supply no settings or a fixed default base URL and chain to the three-argument one.
 * InitializationSettings bundles the events to register for, a settings map and extra data, and
 * only the extra data affects the URL here.
 */
package com.dramelin.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dramelin.sdk.events.EventType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class DramelinSDKConfig {

    private final String appKey;
    private final String url;
    private final InitializationSettings extraSettings;

    public DramelinSDKConfig(@NonNull String appKey) {
        this(appKey, null);
    }

    /**
     * Create new configuration for SDK
     * @param appKey application key token
     */
    public DramelinSDKConfig(@NonNull String appKey, @Nullable InitializationSettings settings) {
        this(appKey, "https://chat-sdk.example/", settings);
    }

    public DramelinSDKConfig(@NonNull String appKey, @NonNull String baseUrl, @Nullable InitializationSettings settings) {
        this.appKey = appKey;
        // Extra data reaches the URL builder only when present and non-empty; null settings, a
        // null map or an empty map all pass null.
        Map<String, Object> extraData = (settings != null && settings.extraData != null && settings.extraData.size() > 0) ? settings.extraData : null;
        this.url = SdkUrlBuilder.buildUrl(baseUrl, appKey, extraData);
        this.extraSettings = settings;
    }

    public String getAppKey() {
        return appKey;
    }

    public InitializationSettings getExtraSettings() {
        return extraSettings;
    }

    public String getUrl() {
        return url;
    }

    /***
     * Class that wraps the SDK initialization settings
     */
    public static class InitializationSettings {

        /**
         * Filled from the constructor array, so a repeated event type is kept once; the getter
         * hands out this live set rather than a copy.
         */
        private final HashSet<EventType> registerToEvents = new HashSet<>();

        public HashSet<EventType> getRegisterToEvents() {
            return registerToEvents;
        }

        public Map<String, Object> getSettingsMap() {
            return settingsMap;
        }

        /**
         * Keeps the caller's map reference as given, which may be null.
         */
        private final Map<String, Object> settingsMap;
        private final Map<String, Object> extraData;

        public InitializationSettings(@Nullable EventType[] registerToEvents) {
            this(registerToEvents, null, null);
        }

        public InitializationSettings(@Nullable EventType[] registerToEvents, @Nullable Map<String, Object> settingsMap) {
            this(registerToEvents, settingsMap, null);
        }

        public InitializationSettings(@Nullable EventType[] registerToEvents, @Nullable Map<String, Object> settingsMap, @Nullable Map<String, Object> extraData) {
            if (registerToEvents != null) {
                Collections.addAll(this.registerToEvents, registerToEvents);
            }
            this.settingsMap = settingsMap;
            this.extraData = extraData;
        }
    }
}
