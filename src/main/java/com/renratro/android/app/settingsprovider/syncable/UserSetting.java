package com.renratro.android.app.settingsprovider.syncable;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.app.settingsprovider.SettingsSyncer;
import com.renratro.android.app.settingsprovider.models.SettingsServiceRequestModel;

import java.util.EnumMap;
import java.util.Map;

/**
 * The user's settings the server keeps a copy of. Each value set is compared with the one last
 * sent: a different one waits among the changed settings until they are consumed for a request.
 */
public enum UserSetting
{
    SAFE_BROWSING
    {
        @Override
        public Object getValue( Context context )
        {
            return AppCatalogPrefs.getInstance( context ).isSafeBrowsingEnabled();
        }

        @Override
        void addTo( SettingsServiceRequestModel model, Object value )
        {
            model.getSettingsSecurityModel().mSafeBrowsingEnabled = (Boolean) value;
        }
    },
    GLOBAL_LOCATION
    {
        @Override
        public Object getValue( Context context )
        {
            return AppCatalogPrefs.getInstance( context ).isGlobalLocationEnabled();
        }

        @Override
        void addTo( SettingsServiceRequestModel model, Object value )
        {
            model.getSettingsLocationModel().mGlobalLocationEnabled = (Boolean) value;
        }
    },
    LOCATE_ON_LOW_BATTERY
    {
        @Override
        public Object getValue( Context context )
        {
            return LocateSettings.getInstance( context ).isSendLocationOnLowBattery();
        }

        @Override
        void addTo( SettingsServiceRequestModel model, Object value )
        {
            model.getSettingsLocationModel().mSendLocationOnLowBattery = (Boolean) value;
        }
    },
    LOW_BATTERY_THRESHOLD
    {
        @Override
        public Object getValue( Context context )
        {
            return LocateSettings.getInstance( context ).getBatteryThreshold();
        }

        @Override
        void addTo( SettingsServiceRequestModel model, Object value )
        {
            model.getSettingsLocationModel().mLowBatteryThreshold = (Integer) value;
        }
    };

    private static final Map<UserSetting, Object> changed = new EnumMap<UserSetting, Object>( UserSetting.class );

    public abstract Object getValue( Context context );

    abstract void addTo( SettingsServiceRequestModel model, Object value );

    /**
     * Keeps the value as the setting's; when it differs from the one last sent it joins the
     * changed settings. sendNow: whether the caller sends the changes at once (the exchange
     * service sends them itself).
     */
    public void setValue( Context context, Object value, boolean sendNow )
    {
        SharedPreferences prefs = context.getSharedPreferences( "user_settings_sent", Context.MODE_PRIVATE );
        String text = String.valueOf( value );
        if ( !text.equals( prefs.getString( name(), null ) ) )
        {
            synchronized ( changed )
            {
                changed.put( this, value );
            }
            prefs.edit().putString( name(), text ).apply();
        }
        if ( sendNow )
        {
            SettingsSyncer.getInstance( context ).sync( consumeChangedSettings() );
        }
    }

    /** The changed settings as a request; they are no longer pending afterwards. */
    public static SettingsServiceRequestModel consumeChangedSettings()
    {
        SettingsServiceRequestModel model = new SettingsServiceRequestModel();
        synchronized ( changed )
        {
            for ( Map.Entry<UserSetting, Object> entry : changed.entrySet() )
            {
                entry.getKey().addTo( model, entry.getValue() );
            }
            changed.clear();
        }
        return model;
    }
}
