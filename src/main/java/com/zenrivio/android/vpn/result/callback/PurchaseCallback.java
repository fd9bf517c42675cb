package com.zenrivio.android.vpn.result.callback;

import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.result.data.Purchase;

public interface PurchaseCallback {
    void success(Purchase purchase);

    void failure(SDKException exception);
}
