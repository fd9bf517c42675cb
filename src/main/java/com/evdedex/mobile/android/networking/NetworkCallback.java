package com.evdedex.mobile.android.networking;

/**
 * Told when the device goes on or off line.
 */
public interface NetworkCallback
{
    void onNetworkStateChange(boolean connected);
}
