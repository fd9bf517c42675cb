/*
 * Configuration provider backed by the raw config resource. It loads that resource into Properties
 * when constructed and again on each refresh, and get returns the property string, or null for an
 * unknown key.
 */
package com.renratro.android.common.config;

import android.content.Context;

import com.renratro.android.common.ResourceIds;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.util.PropertiesLoader;
import com.renratro.psscore.utils.ConfigurationProvider;

import java.util.Properties;

/**
 * Configuration values from the program's raw config file.
 */
public class ConfigPropertiesProvider implements ConfigurationProvider
{
    private final Context context;
    private Properties properties;

    public ConfigPropertiesProvider(Context context)
    {
        this.context = context;
        // Loading here means get never sees a null properties field.
        refreshSynchronously();
    }

    @Override
    public Object get(String key)
    {
        return properties.getProperty(key);
    }

    @Override
    public void refresh()
    {
        // refresh performs the same synchronous load on the calling thread.
        refreshSynchronously();
    }

    @Override
    public void refreshSynchronously()
    {
        try
        {
            properties = PropertiesLoader.load(context, ResourceIds.raw.config);
        }
        catch (ApiException e)
        {
            // A failed load leaves an empty set, so every get then returns null instead of
            // throwing.
            properties = new Properties();
        }
    }
}
