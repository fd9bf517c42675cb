/*
 * Request body for settings sync, mapped to JSON keys through Gson's SerializedName: device
 * identity, a free-form configuration map, and location and security sections. The three sections
 * stay null until their getters create them on demand. isEmpty looks only at those three sections.
 */
package com.renratro.android.app.settingsprovider.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class SettingsServiceRequestModel implements Serializable
{

    @SerializedName( "deviceId" )
    public String mDeviceId;

    @SerializedName( "duid" )
    public String mDuid;

    @SerializedName( "platformName" )
    public String mPlatformName;

    @SerializedName( "configuration" )
    public HashMap<String, Object> mSettingsConfiguration;

    @SerializedName( "location" )
    public LocationSettingsModel mSettingsLocationModel;

    @SerializedName( "security" )
    public SecuritySettingsModel mSettingsSecurityModel;

    public boolean isEmpty()
    {
        return mSettingsConfiguration == null && mSettingsSecurityModel == null && mSettingsLocationModel == null;
    }

    public HashMap<String, Object> getSettingsConfiguration()
    {
        if ( mSettingsConfiguration == null )
        {
            mSettingsConfiguration = new HashMap<String, Object>();
        }
        return mSettingsConfiguration;
    }

    /**
     * Writes straight into the map without creating it, so getSettingsConfiguration must have run
     * first or a null map throws NullPointerException. Returns this so calls can be chained.
     */
    public SettingsServiceRequestModel put( String key, Object value )
    {
        mSettingsConfiguration.put( key, value );
        return this;
    }

    public SecuritySettingsModel getSettingsSecurityModel()
    {
        if ( mSettingsSecurityModel == null )
        {
            mSettingsSecurityModel = new SecuritySettingsModel();
        }
        return mSettingsSecurityModel;
    }

    public LocationSettingsModel getSettingsLocationModel()
    {
        if ( mSettingsLocationModel == null )
        {
            mSettingsLocationModel = new LocationSettingsModel();
        }
        return mSettingsLocationModel;
    }
}
