package com.renratro.android.util.rest;

import android.content.Context;

/**
 * Holds the RestManager that the Application makes from its configuration.
 */
public final class GatewayProvider
{
    private static final GatewayProvider instance = new GatewayProvider();
    private static RestManager restManager;

    private GatewayProvider()
    {
    }

    public static GatewayProvider getInstance(Context context)
    {
        return instance;
    }

    public static void setRestManager(RestManager manager)
    {
        restManager = manager;
    }

    /** The gateway's base URL, or null before the Application set a RestManager. */
    public String getUrl(Gateway gateway)
    {
        return restManager == null ? null : restManager.getUrl(gateway);
    }
}
