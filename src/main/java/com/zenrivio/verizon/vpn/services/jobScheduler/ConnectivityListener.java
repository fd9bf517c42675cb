/*
 * A single callback reporting whether the network is connected after a change.
 */
package com.zenrivio.verizon.vpn.services.jobScheduler;

public interface ConnectivityListener {
    void onNetworkChanged(boolean isNetworkConnected);
}
