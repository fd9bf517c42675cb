package com.zenrivio.android.vpn.result.callback;

import com.zenrivio.android.vpn.exception.SDKException;

public interface LogoutCallback {
    void complete();

    void failure(SDKException exception);
}
