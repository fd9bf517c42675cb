package com.renratro.android.app.settingsprovider.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The security part of a settings request; a setting left null did not change.
 */
public class SecuritySettingsModel implements Serializable
{
    @SerializedName( "safeBrowsingEnabled" )
    public Boolean mSafeBrowsingEnabled;
}
