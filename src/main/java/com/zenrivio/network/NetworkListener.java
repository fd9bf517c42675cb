package com.zenrivio.network;

import android.content.Intent;

/**
 * The "mfe.network" component hears connectivity broadcasts through this.
 */
public interface NetworkListener {
    void onNetworkChanged(Intent intent);
}
