/*
 * IntentService that, for each intent it handles, writes every UserSetting back with its current
 * value and a false flag. It then takes the changed settings from UserSetting and passes them to
 * the SettingsSyncer singleton to sync.
 */
package com.renratro.android.app.settingsprovider;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.app.settingsprovider.models.SettingsServiceRequestModel;
import com.renratro.android.app.settingsprovider.syncable.UserSetting;

public class SettingsExchangeService extends IntentService
{
    protected SettingsExchangeService()
    {
        super( null );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        SettingsServiceRequestModel requestModel = collectChangedSettings();
        sendSettingsRequest( requestModel );
    }

    protected void sendSettingsRequest( SettingsServiceRequestModel requestModel )
    {
        SettingsSyncer syncer = SettingsSyncer.getInstance( getApplicationContext() );
        syncer.sync( requestModel );
    }

    private SettingsServiceRequestModel collectChangedSettings()
    {
        for ( UserSetting setting : UserSetting.values() )
        {
            // All settings are written back before consumeChangedSettings is called, so the
            // consume call sees the state left after every write.
            setting.setValue( getApplicationContext(), setting.getValue( getApplicationContext() ), false );
        }

        return UserSetting.consumeChangedSettings();
    }
}
