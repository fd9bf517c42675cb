/*
 * Builds a typed message from a channel envelope by copying its channel name and message id, then
 * parsing its JSON text into the requested class with Gson.
 */
package com.renratro.psscore.communication;

import com.google.gson.Gson;

import java.io.Serializable;

public class ChannelMessage<T> implements Serializable {

    public String ChannelName;
    public String MessageId;
    public T Message;

    /**
     * Private, so instances come only from From, which fills every field.
     */
    private ChannelMessage() {

    }

    static public <T> ChannelMessage<T>  From(ChannelEnvelope from, Class<T> clazz)
    {
        ChannelMessage<T> result = new ChannelMessage<T>();
        result.ChannelName = from.channelName;
        result.MessageId = from.messageId;
        result.Message = new Gson().fromJson(from.messageJson, clazz);
        return result;
    }
}
