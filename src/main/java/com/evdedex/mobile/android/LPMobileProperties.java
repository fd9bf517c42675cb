package com.evdedex.mobile.android;

/**
 * The chat and visit servers' domains: a local stand-in (stubs/) on this machine.
 */
public final class LPMobileProperties
{
    private static final String LOCAL_DOMAIN = "localhost:18443";

    private LPMobileProperties()
    {
    }

    public static String getVisitProdDomain() { return LOCAL_DOMAIN; }
    public static String getVisitStagDomain() { return LOCAL_DOMAIN; }
    public static String getChatProdDomain() { return LOCAL_DOMAIN; }
    public static String getChatStagDomain() { return LOCAL_DOMAIN; }
}
