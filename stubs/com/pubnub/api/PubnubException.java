// Stand-in for the pub/sub client's exception (PubNub 3.x API): a subscribe the client refuses.
package com.pubnub.api;

public class PubnubException extends Exception
{
    public PubnubException(String message)
    {
        super(message);
    }
}
