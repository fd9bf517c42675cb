package com.renratro.android.common.features;

import android.content.Context;

import com.renratro.psscore.utils.ConfigurationManager;

/**
 * Whether the support features are on (configuration "EnableSupportFeatures", on by default).
 */
public class FeatureChecker
{
    public FeatureChecker(Context context)
    {
    }

    public boolean isEnabled()
    {
        return ConfigurationManager.getInstance().get("EnableSupportFeatures", Boolean.class, true);
    }
}
