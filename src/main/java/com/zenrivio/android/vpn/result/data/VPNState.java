package com.zenrivio.android.vpn.result.data;

public enum VPNState {
    IDLE, CONNECTING, CONNECTED, PAUSED, DISCONNECTING, NEEDS_VPN_PERMISSION, ERROR, UNKNOWN
}
