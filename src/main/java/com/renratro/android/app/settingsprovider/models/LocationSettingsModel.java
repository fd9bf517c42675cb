package com.renratro.android.app.settingsprovider.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The location part of a settings request; a setting left null did not change.
 */
public class LocationSettingsModel implements Serializable
{
    @SerializedName( "globalLocationEnabled" )
    public Boolean mGlobalLocationEnabled;

    @SerializedName( "sendLocationOnLowBattery" )
    public Boolean mSendLocationOnLowBattery;

    @SerializedName( "lowBatteryThreshold" )
    public Integer mLowBatteryThreshold;
}
