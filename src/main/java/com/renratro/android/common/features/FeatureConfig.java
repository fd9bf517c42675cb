package com.renratro.android.common.features;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.common.application.BaseApplication;

/**
 * The features' configuration values, each with what set it last; a null value removes it.
 */
public class FeatureConfig
{
    private final SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("feature_config", Context.MODE_PRIVATE);

    public void setConfig(String key, String value, Trigger trigger)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null)
        {
            editor.remove(key);
        }
        else
        {
            editor.putString(key, value);
        }
        editor.putString(key + ".trigger", trigger.name()).apply();
    }
}
