package com.zenrivio.verizon.models;

/**
 * The carrier backend's answer about the account of a phone number: its code and description,
 * and whether the number's Safe Wi-Fi devices are all in use.
 */
public class AccountInfoResponse extends AbstractBaseResponse {
    private boolean vpnLimitReached;

    public boolean isVpnLimitReached() {
        return vpnLimitReached;
    }

    public void setVpnLimitReached(boolean vpnLimitReached) {
        this.vpnLimitReached = vpnLimitReached;
    }
}
