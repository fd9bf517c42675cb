package com.renratro.android.common.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Applies the loaded configuration to the program: the account server URLs that the settings
 * hold, unless the server set them already.
 */
public class ConfigurationHandler
{
    public void handle(Application application, AppConfiguration config)
    {
        SharedPreferences prefs = application.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[] {"ama_asyncml_url", "persistent_server_url"})
        {
            if (prefs.getString(key, null) == null && config.getProperty(key) != null)
            {
                editor.putString(key, config.getProperty(key));
            }
        }
        editor.apply();
    }
}
