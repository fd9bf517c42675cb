package com.evdedex.mobile.android.resources;

/**
 * Anchor of the chat SDK's image resources (loaded from this package with getResourceAsStream).
 */
public final class LPMobileResource
{
    private LPMobileResource()
    {
    }
}
