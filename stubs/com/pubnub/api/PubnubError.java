// Stand-in for the pub/sub client's error (PubNub 3.x API): a code and its message.
package com.pubnub.api;

public class PubnubError
{
    public final int errorCode;
    public final String errorString;

    public PubnubError(int errorCode, String errorString)
    {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    @Override
    public String toString()
    {
        return errorCode + " : " + errorString;
    }
}
