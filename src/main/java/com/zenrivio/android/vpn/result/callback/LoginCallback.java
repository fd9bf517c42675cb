package com.zenrivio.android.vpn.result.callback;

import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.result.data.User;

public interface LoginCallback {
    void success(User user);

    void failure(SDKException exception);
}
