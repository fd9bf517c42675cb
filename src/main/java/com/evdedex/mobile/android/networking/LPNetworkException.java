package com.evdedex.mobile.android.networking;

/**
 * A chat server call that failed, with the HTTP response code.
 */
public class LPNetworkException extends Exception
{
    public final int responseCode;

    public LPNetworkException(String message, int responseCode)
    {
        super(message);
        this.responseCode = responseCode;
    }
}
