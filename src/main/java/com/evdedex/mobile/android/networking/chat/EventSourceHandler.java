package com.evdedex.mobile.android.networking.chat;

/**
 * Takes the events of a server-sent event stream.
 */
public interface EventSourceHandler
{
    void onMessage(SSEInputEvent event) throws Exception;
}
