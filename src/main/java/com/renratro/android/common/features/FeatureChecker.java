package com.renratro.android.common.features;

import android.content.Context;

import com.renratro.psscore.utils.ConfigurationManager;

/**
 * Whether the support features are on (configuration "EnableSupportFeatures", on by default).
 */
public class FeatureChecker
{
    private final Context context;

    public FeatureChecker(Context context)
    {
        this.context = context;
    }

    public boolean isEnabled()
    {
        return ConfigurationManager.getInstance().get("EnableSupportFeatures", Boolean.class, true);
    }
    /** A feature of this build (configuration "feature_<name>", off unless set). */
    public boolean isFeatureEnabled(String feature)
    {
        return ConfigurationManager.getInstance().get("feature_" + feature, Boolean.class, false);
    }

    public boolean isSupportNumberEnabled()
    {
        return isFeatureEnabled("support_number");
    }

    public boolean hasSecurityFeature()
    {
        return isFeatureEnabled("security");
    }

    public boolean hasLocationFlagFeature()
    {
        return isFeatureEnabled("location_flag");
    }

    public boolean isAccountEnabled()
    {
        return isFeatureEnabled("account");
    }

    public boolean isLocationEnabled()
    {
        return isFeatureEnabled("location");
    }

    public boolean isStorageEnabled()
    {
        return isFeatureEnabled("storage");
    }

    /** The account server named a product for this device. */
    public boolean hasSubscription()
    {
        return com.renratro.android.verizon.vmsp.common.SubscriptionUtil.hasSubscription(context);
    }

    /** App installs and removals are reported (configuration "EnableAppEventReporting", on by default). */
    public boolean isAppEventReportingEnabled()
    {
        return ConfigurationManager.getInstance().get("EnableAppEventReporting", Boolean.class, true);
    }
}
