package com.renratro.android.pss.longlasting;

import java.io.Serializable;

/**
 * Data holder for messages LongLastingService receives on the channel named by the anonymous id.
 */
public class DialogRequestMessage implements Serializable {
    public String AnonymousId;

    public String SignalRUrl;

    public String HubName;

    public String NewChannelGroupName;

    public String DialogType;
}
