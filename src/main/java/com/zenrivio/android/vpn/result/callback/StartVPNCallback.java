package com.zenrivio.android.vpn.result.callback;

import com.zenrivio.android.vpn.exception.StartVPNException;
import com.zenrivio.android.vpn.result.data.ServerCredentials;

public interface StartVPNCallback {
    void success(ServerCredentials serverCredentials);

    void failure(StartVPNException startVPNException);
}
