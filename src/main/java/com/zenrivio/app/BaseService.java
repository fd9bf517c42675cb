/*
 * Base service that stops itself when a local broadcast for QuaveVexIntents.SERVICE_SHUTDOWN
 * arrives. onCreate registers a ShutdownReceiver with the LocalBroadcastManager, and onDestroy
 * unregisters that same receiver.
 */
package com.zenrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.debug.Tracer;
import com.zenrivio.plugin.PluginService;
import com.ixsarix.utils.QuaveVexIntents;

public abstract class BaseService extends PluginService {

    public static final String TAG = BaseService.class.getSimpleName();
    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private ShutdownReceiver mShutdownReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "onCreate() called ::" + this.getClass().getSimpleName());
        }
        mShutdownReceiver = new ShutdownReceiver();
        // Only broadcasts sent through LocalBroadcastManager within this app reach the receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mShutdownReceiver, new IntentFilter(QuaveVexIntents.SERVICE_SHUTDOWN.toString()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "onDestroy() called ::" + this.getClass().getSimpleName());
        }
        // Removes the receiver, so a later shutdown broadcast no longer reaches this stopped
        // service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShutdownReceiver);
    }

    public class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "ShutdownReceiver::" + getClass().getSimpleName() + "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            }
            // Stops the enclosing service; the received intent's extras are not read.
            stopSelf();
        }
    }

}
