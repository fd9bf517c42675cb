package com.renratro.android.app.settingsprovider;

import android.content.Context;
import android.util.Log;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settingsprovider.models.SettingsServiceRequestModel;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.json.JsonUtil;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's changed settings to the server, with the device they belong to. A request
 * with no changes is not sent.
 */
public class SettingsSyncer
{
    private static SettingsSyncer instance;

    private final Context context;

    private SettingsSyncer( Context context )
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized SettingsSyncer getInstance( Context context )
    {
        if ( instance == null )
        {
            instance = new SettingsSyncer( context );
        }
        return instance;
    }

    public void sync( SettingsServiceRequestModel requestModel )
    {
        if ( requestModel == null || requestModel.isEmpty() )
        {
            return;
        }
        AppSettings settings = AppSettings.getInstance( context );
        requestModel.mDeviceId = settings.getDeviceId();
        requestModel.mPlatformName = "Android";
        try
        {
            RestClient.getInstance( context ).post( "/core/api/v1/device/settings",
                    new JSONObject( JsonUtil.GSON.toJson( requestModel ) ) );
        }
        catch ( ApiException | JSONException e )
        {
            Log.w( "SettingsSyncer", "settings not sent", e );
        }
    }
}
