package com.renratro.psscore.utils;

import android.util.Log;

import com.renratro.android.util.factory.ServiceFactory;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for providing configuration items from multiple
 * configuration providers
 */
public class ConfigurationManager {
    private List<ConfigurationProvider> configurationProviders = new ArrayList<ConfigurationProvider>();
    private static volatile ConfigurationManager instance;
    private ProviderPriorityComparator mProvidersPrioritizer;

    private ConfigurationManager() {
        init(ServiceFactory.getInstance().get(ProviderPriorityComparator.class));
    }

    /**
     * Builds the shared instance on first use. The second check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static ConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    instance = new ConfigurationManager();
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance build a fresh one.
     */
    public static void setMockInstance(ConfigurationManager mockInstance) {
        instance = mockInstance;
    }

    public void init (ProviderPriorityComparator providersPrioritizer) {
        mProvidersPrioritizer = providersPrioritizer;
    }

    public void addProvider(ConfigurationProvider configurationProvider) {
        this.configurationProviders.add(configurationProvider);
    }

    public void clearProviders() {
        this.configurationProviders.clear();
    }

    /**
     Get the configuration value to use as a primitive
     @param key - key of configuration value to return
     @param clazz - class type of clazz to return - only common primitive clazz types are supported
     @return value of clazz of configuration item, or null if no configuration provider returns a value
     */
    private <T> T get(String key, Class<T> clazz) {
        T result = null;

        // Sort configuration providers based on priority
        this.configurationProviders = Lists.newArrayList(FluentIterable.from(this.configurationProviders).toSortedList(mProvidersPrioritizer));
        for (ConfigurationProvider provider : this.configurationProviders) {
            try {
                Object value = provider.get(key);
                if (value != null) {
                    result = ConfigurationValueConverter.convert(value, clazz);
                    break;
                }
            } catch (Exception e) {
                Log.w(String.format("Getting value from configuration provider failed [provider: %s, key: %s]",
                        provider.getClass().getSimpleName(),
                        key), e);
            }
        }

        return result;
    }

    /**
     * Falls back to defaultValue only when every provider returned null or failed.
     */
    public <T> T get(String key, Class<T> clazz, T defaultValue) {
        T result = get(key, clazz);
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
    Asks every provider to refresh its values
    */
    public void refresh() {
        // Each provider's failure is logged on its own, so one broken provider doesn't stop the
        // others from refreshing.
        for (ConfigurationProvider provider : this.configurationProviders) {
            try {
                provider.refresh();
            } catch (Exception e) {
                Log.e("ConfigurationManager",
                        String.format("Failed to refresh data provider provider: %s", provider.getClass().getSimpleName()),
                        e);
            }
        }
    }

    /**
     Asks every provider to refresh its values synchronously
     */
    public void refreshSynchronously() {
        for (ConfigurationProvider provider : this.configurationProviders) {
            try {
                provider.refreshSynchronously();
            } catch (Exception e) {
                Log.e("ConfigurationManager",
                        String.format("Failed to refresh synchronously data provider provider: %s", provider.getClass().getSimpleName()),
                        e);
            }
        }
    };
}
