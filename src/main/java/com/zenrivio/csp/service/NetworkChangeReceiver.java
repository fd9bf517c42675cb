package com.zenrivio.csp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenrivio.csp.common.logging.CspLog;
import com.zenrivio.csp.sdk.SdkInitializer;

/**
 * Network Change Receiver
 *
 * On connectivity changes, starts a worker thread that initializes the SDK
 * and notifies the CSP client service.
 */

public class NetworkChangeReceiver extends BroadcastReceiver
{

    /**
     * Handles connectivity change broadcasts.
     *
     * @param context
     *            The context in which the receiver is running.
     * @param intent
     *            The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        CspLog.debug("NetworkChangeReceiver", "onReceive()");

        if (intent == null)
            return;

        // Broadcasts with any other action are ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service, no worker is started.
        if (null == cm)
            return;

        try
        {
            NetworkChangeWorker worker = new NetworkChangeWorker(context);
            worker.start();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Runs SDK initialization and the service notification on a separate thread instead of the
     * broadcast's onReceive thread. Any exception is swallowed.
     */
    class NetworkChangeWorker extends Thread
    {
        Context context;

        public NetworkChangeWorker(Context context)
        {
            this.context = context;
        }

        @Override
        public void run()
        {
            try
            {
                // Passes the application context, which outlives the context handed to the
                // receiver.
                SdkInitializer.initialize(context.getApplicationContext(), "csp");
                CSPClientService clientService = CSPClientService.getInstance();
                if(clientService != null)
                    clientService.onNetworkChange();
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
