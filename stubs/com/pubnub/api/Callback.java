// Stand-in for the pub/sub client's callback (PubNub 3.x API): a message or a publish answer on a channel, or an error.
package com.pubnub.api;

public abstract class Callback
{
    public void successCallback(String channel, Object message)
    {
    }

    public void errorCallback(String channel, PubnubError error)
    {
    }
}
