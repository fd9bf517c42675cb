package com.zenrivio.android.vpn.result.callback;

import com.zenrivio.android.vpn.exception.SDKException;

import java.util.List;

public interface CountryListCallback {
    void success(List<String> countries);

    void failure(SDKException exception);
}
