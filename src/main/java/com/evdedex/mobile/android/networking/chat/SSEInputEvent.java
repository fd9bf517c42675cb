package com.evdedex.mobile.android.networking.chat;

/**
 * One server-sent event of the chat stream.
 */
public class SSEInputEvent
{
    public String lastEventId;
    public String event;
    public String data;

    @Override
    public String toString()
    {
        return "SSEInputEvent{id=" + lastEventId + ", event=" + event + ", data=" + data + "}";
    }
}
