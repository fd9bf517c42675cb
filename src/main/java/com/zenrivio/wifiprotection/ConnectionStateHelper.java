package com.zenrivio.wifiprotection;

import android.content.Context;

/**
 * The legacy protection's side of a connection the user leaves: its network monitor stops.
 */
class ConnectionStateHelper {
    private ConnectionStateHelper() {
    }

    static void handleDisconnect(Context context) {
        new WiFiSettings(context).onWifiDisconnected();
    }

    /** The user leaves the network: an earlier choice to stay on it no longer holds. */
    static void reset(Context context) {
        com.zenrivio.wsstorage.StateManager.getInstance(context).setRemainConnected(false);
    }
}
