package com.renratro.psscore.communication;

import com.google.gson.JsonElement;

/**
 * A message as it came over a channel, its content still JSON.
 */
public class ChannelEnvelope
{
    public String channelName;
    public String messageId;
    public JsonElement messageJson;
}
