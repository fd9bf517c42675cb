/*
 * Preference listener that copies a changed SUPPORT_NUMBER value to the key from
 * SettingsKeys.getSupportNumberKey. It reacts only between register and unregister, which add it
 * to and remove it from the AppSettings instance.
 */
package com.renratro.android.common.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.SettingsKeys;

/**
 * While registered, keeps the support number the server sends in the exchange ("SUPPORT_NUMBER")
 * under the key the support call reads.
 */
public class SupportNumberUpdateListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private final AppSettings settings;

    public SupportNumberUpdateListener(Context context)
    {
        settings = AppSettings.getInstance(context);
    }

    public void register()
    {
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    public void unregister()
    {
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Changes to every other key are ignored.
        if ("SUPPORT_NUMBER".equals(key))
        {
            String number = prefs.getString(key, null);
            // A null or empty number is skipped, so clearing SUPPORT_NUMBER keeps the last copied
            // number.
            if (number != null && number.length() > 0)
            {
                settings.setString(SettingsKeys.getSupportNumberKey(), number);
            }
        }
    }
}
