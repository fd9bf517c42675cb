package com.renratro.android.common.config;

import android.content.Context;

import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.util.PropertiesLoader;

import java.util.Properties;

/**
 * The device configuration that ships with the program (a raw properties file): its id and
 * version, carrier and country, app catalog server, server URLs.
 */
public class AppConfiguration
{
    private final Context context;
    private final int rawId;
    private Properties properties = new Properties();

    public AppConfiguration(Context context, int rawId)
    {
        this.context = context;
        this.rawId = rawId;
    }

    public void load() throws ApiException
    {
        properties = PropertiesLoader.load(context, rawId);
    }

    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }

    public String getDeviceConfigId()
    {
        return getProperty("device_config_id");
    }

    public String getConfigVersion()
    {
        return getProperty("config_version");
    }

    public String getConfigName()
    {
        return getProperty("config_name");
    }

    public String getCarrierId()
    {
        return getProperty("carrier_id");
    }

    public String getHomeCountry()
    {
        return getProperty("home_country");
    }

    public String getAppCatalogUrl()
    {
        return getProperty("app_catalog_url");
    }

    public String getAppCatalogKey()
    {
        return getProperty("app_catalog_key");
    }

    public String getAppCatalogSignature()
    {
        return getProperty("app_catalog_signature");
    }

    public boolean isWebDebuggingEnabled()
    {
        return Boolean.parseBoolean(getProperty("web_debugging_enabled"));
    }

    /** The features this build has, as the bit set the server is told (0 when the file names none). */
    public int getFeatureVersion()
    {
        String value = getProperty("feature_version");
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /** The push sender id the program registers under; null when the configuration names none. */
    public String getGcmSenderId()
    {
        return getProperty("gcm_sender_id");
    }
}
