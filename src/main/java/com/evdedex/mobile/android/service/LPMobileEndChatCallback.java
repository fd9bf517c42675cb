/*
 * Wraps an end-chat result so that handle delivers it to onSuccess or onFailed at most once per
 * instance.
 */
package com.evdedex.mobile.android.service;

public abstract class LPMobileEndChatCallback
{

    private boolean endChatCallbackCalled = false;

    abstract public void onSuccess();

    abstract public void onFailed();

    /**
     * The flag is set before dispatch, so handle does nothing on a repeated or nested call, or
     * after an earlier call to setEndChatCallbackCalled.
     */
    public void handle(boolean success) {
        if (!isEndChatCallbackCalled()) {
            setEndChatCallbackCalled();
            if (success) {
                onSuccess();
            } else {
                onFailed();
            }
        }
    }

    public boolean isEndChatCallbackCalled()
    {
        return endChatCallbackCalled;
    }

    public void setEndChatCallbackCalled()
    {
        this.endChatCallbackCalled = true;
    }
}
