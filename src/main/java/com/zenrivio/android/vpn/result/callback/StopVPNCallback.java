package com.zenrivio.android.vpn.result.callback;

import com.zenrivio.android.vpn.exception.StopVPNException;

public interface StopVPNCallback {
    void complete();

    void failure(StopVPNException stopVPNException);
}
