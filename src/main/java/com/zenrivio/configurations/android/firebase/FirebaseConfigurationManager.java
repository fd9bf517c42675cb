/*
 * Wraps a Firebase Remote Config instance behind the base manager's typed getters. initConfig must
 * run before anything else, because it stores the context, obtains the instance and settings,
 * applies the settings, and registers one default flag set to false. syncConfig starts an
 * asynchronous fetch with the cache-expiry field, and its completion listener marks sync as
 * finished. Each getter asks the config for a set of strings for the key and throws
 * ConfigurationNotFoundException when that set is null or empty, before it reads the value.
 */
package com.zenrivio.configurations.android.firebase;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;
import com.zenrivio.android.configurations.core.manager.BaseConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FirebaseConfigurationManager extends BaseConfigurationManager {

    /**
     * Cache expiration passed to fetch(); 0 fetches fresh values instead of cached ones.
     */
    private long CACHE_EXPIRE_TIME = 0;

    private static final String FIREBASE_REMOTE_CONFIG_STATE = "firebase_remote_config_state";
    private Context mContext;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseRemoteConfigSettings mFirebaseRemoteConfigSettings;
    /**
     * Written only by the fetch completion listener and never reset. It means a fetch has ended,
     * whether or not it succeeded.
     */
    private boolean isSynchCompleted;

    public boolean isSynchCompleted() {
        return isSynchCompleted;
    }

    private void initVariable(Context mContext) {
        this.mContext = mContext;
        // The null checks let a repeated initConfig reuse the existing instance and settings. The
        // settings and defaults are still applied again on every call.
        if (mFirebaseRemoteConfig == null) {
            mFirebaseRemoteConfig = getFirebaseInstance();
        }

        if (mFirebaseRemoteConfigSettings == null) {
            mFirebaseRemoteConfigSettings = getFirebaseRemoteConfigSettings();
        }
        mFirebaseRemoteConfig.setConfigSettings(mFirebaseRemoteConfigSettings);

        Map<String, Object> configMap = new HashMap<>();
        // Registering a default gives this key a value before any fetch has completed.
        configMap.put(FIREBASE_REMOTE_CONFIG_STATE, false);
        mFirebaseRemoteConfig.setDefaults(configMap);

        if (mFirebaseRemoteConfig.c().a().a()) {
            CACHE_EXPIRE_TIME = 0;
        }
    }

    public FirebaseRemoteConfigSettings getFirebaseRemoteConfigSettings() {
        return new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).a();
    }

    public FirebaseRemoteConfig getFirebaseInstance() {
        return FirebaseRemoteConfig.a();
    }

    public void initConfig(Context mContext) {
        initVariable(mContext);
    }

    public void syncConfig() {
        mFirebaseRemoteConfig.fetch(CACHE_EXPIRE_TIME)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // This is set before the success check, so a failed fetch also reports
                        // sync as completed.
                        isSynchCompleted = true;
                        if (task.b()) {
                            mFirebaseRemoteConfig.b();
                        }
                    }
                });
    }

    /**
     * getString, getLong, getBoolean and getDouble share this same guard. They differ only in the
     * accessor they call at the end.
     */
    public String getString(String key) throws ConfigurationNotFoundException {
        Set<String> keys = mFirebaseRemoteConfig.e(key);
        if (null == keys || keys.size() == 0) {
            throw new ConfigurationNotFoundException();
        }
        return mFirebaseRemoteConfig.a(key);
    }

    public long getLong(String key) throws ConfigurationNotFoundException {
        Set<String> keys = mFirebaseRemoteConfig.e(key);
        if (null == keys || keys.size() == 0) {
            throw new ConfigurationNotFoundException();
        }
        return mFirebaseRemoteConfig.d(key);
    }

    public boolean getBoolean(String key) throws ConfigurationNotFoundException {
        Set<String> keys = mFirebaseRemoteConfig.e(key);
        if (null == keys || keys.size() == 0) {
            throw new ConfigurationNotFoundException();
        }
        return mFirebaseRemoteConfig.b(key);
    }

    public double getDouble(String key) throws ConfigurationNotFoundException {
        Set<String> keys = mFirebaseRemoteConfig.e(key);
        if (null == keys || keys.size() == 0) {
            throw new ConfigurationNotFoundException();
        }
        return mFirebaseRemoteConfig.c(key);
    }
}
