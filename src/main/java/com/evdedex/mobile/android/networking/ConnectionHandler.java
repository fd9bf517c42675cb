package com.evdedex.mobile.android.networking;

/**
 * A chat connection that reconnects after a given time.
 */
public interface ConnectionHandler
{
    void setReconnectionTimeMillis(long reconnectionTimeMillis);

    void setLastEventId(String lastEventId);
}
