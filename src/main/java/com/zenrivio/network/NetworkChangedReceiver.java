/*
 * Forwards a network-change broadcast to the app component registered as mfe.network, and does
 * nothing if that component is absent or is not a NetworkListener.
 */
package com.zenrivio.network;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.AppComponent;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.framework.PostponableReceiver;

public class NetworkChangedReceiver extends PostponableReceiver {

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        AppComponent component = AppFramework.getInstance(context).getComponent("mfe.network");

        if ((component != null) && (component instanceof NetworkListener)){
            ((NetworkListener)component).onNetworkChanged(intent);
        }
    }

}
