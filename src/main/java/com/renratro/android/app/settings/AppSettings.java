package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The program's main settings, kept in shared preferences.
 */
public class AppSettings
{
    private static AppSettings instance;
    protected final Context context;
    protected final SharedPreferences prefs;

    protected AppSettings(Context context)
    {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    protected String getString(String key)
    {
        return prefs.getString(key, null);
    }

    protected void putString(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }

    protected void putBoolean(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getAppVersion()
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getDeviceConfigId()
    {
        return getString("device_config_id");
    }

    public void setDeviceConfigId(String id)
    {
        putString("device_config_id", id);
    }

    public String getConfigVersion()
    {
        return getString("config_version");
    }

    public void setConfigVersion(String version)
    {
        putString("config_version", version);
    }

    public String getConfigName()
    {
        return getString("config_name");
    }

    public void setConfigName(String name)
    {
        putString("config_name", name);
    }

    /** Sets the defaults of a first launch that were not set yet. */
    public void applyFirstLaunchDefaults()
    {
        if (!prefs.contains("first_launch_time"))
        {
            prefs.edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
        }
    }

    /** Points the data path setting at the app's data directory unless it is set. */
    public void applyStorageDefaults()
    {
        if (getString("data_path") == null)
        {
            putString("data_path", context.getFilesDir().getAbsolutePath());
        }
    }

    public String getClientId()
    {
        return getString("client_id");
    }

    public String getLogLevel()
    {
        return prefs.getString("log_level", "INFO");
    }

    public boolean isAnalyticsManagerCleared()
    {
        return !getCurrentPrefsMarker().equals(prefs.getString("app_prefs_marker", getCurrentPrefsMarker()));
    }

    public boolean isPreferencesCleared()
    {
        return !prefs.contains("app_prefs_marker");
    }

    public void resetPreferences()
    {
        prefs.edit().clear().apply();
    }

    public String getCurrentPrefsMarker()
    {
        return String.valueOf(prefs.getLong("first_launch_time", 0));
    }

    public void setAppPrefsMarker(String marker)
    {
        putString("app_prefs_marker", marker);
    }

    public String getAccountIdentifier()
    {
        return getString("account_identifier");
    }

    public void setAccountIdentifier(String id)
    {
        putString("account_identifier", id);
    }

    public String getArchive()
    {
        return getString("archive");
    }

    public void setArchive(String archive)
    {
        putString("archive", archive);
    }

    public String getEmail()
    {
        return getString("email");
    }

    public String getPhoneNumber()
    {
        return getString("phonenumber");
    }

    public String getPersistentServerUrl()
    {
        return getString("persistent_server_url");
    }
}
