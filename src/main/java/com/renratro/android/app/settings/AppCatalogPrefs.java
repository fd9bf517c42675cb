package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the app catalog (app ratings) server is and the key and signature to call it with.
 */
public class AppCatalogPrefs
{
    private static AppCatalogPrefs instance;
    private Context appContext;
    private final SharedPreferences prefs;

    private AppCatalogPrefs(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("app_catalog", Context.MODE_PRIVATE);
    }

    public static synchronized AppCatalogPrefs getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new AppCatalogPrefs(context);
        }
        return instance;
    }

    public String getCatalogUrl()
    {
        return prefs.getString("catalog_url", null);
    }

    public void setCatalogUrl(String url)
    {
        prefs.edit().putString("catalog_url", url).apply();
    }

    public void setCatalogKey(String key)
    {
        prefs.edit().putString("catalog_key", key).apply();
    }

    public void setCatalogSignature(String signature)
    {
        prefs.edit().putString("catalog_signature", signature).apply();
    }

    public String getApiKey()
    {
        return prefs.getString("api_key", null);
    }

    public String getApiSecret()
    {
        return prefs.getString("api_secret", null);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
