/*
 * Runs as a JobScheduler job whose service lifetime carries a runtime connectivity receiver:
 * onCreate registers a ConnectivityReceiver for CONNECTIVITY_ACTION with this service as its
 * listener, and onDestroy unregisters it. When the receiver reports a connected network,
 * onNetworkChanged starts a VPN connection through a new VpnConnector. The receiver field is the
 * only state shared by these callbacks. It stays null whenever the ESAFE_WIFI component config is
 * disabled at creation, which is why onDestroy checks it first. Removing the task cancels the
 * app's notifications.
 */
package com.zenrivio.verizon.vpn.services.jobScheduler;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.handlers.VpnConnector;
import com.zenrivio.wsstorage.MSSComponentConfig;

public class ConnectivitySchedulerService extends JobService  implements ConnectivityListener{

    private static final String logTag = ConnectivitySchedulerService.class.getSimpleName();

    /**
     * Non-null only between a registration in onCreate and a successful unregister in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * When job service is created register a receiver for connectivity changes.
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Service created");
        }

        VpnManager vpnManager = VpnManager.getInstance(ConnectivitySchedulerService.this);
        // With ESAFE_WIFI disabled nothing is registered, so the job callbacks still run but
        // network changes are never handled.
        if (!MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())) {
            return;
        }

        // Only logs the VPN manager's state; no initialization call is made here.
        if (!vpnManager.isInitialized()) {
            Logger.d(logTag, "Initializing VPN");
        } else {
            Logger.d(logTag, "VPN is Initialized");
        }

        //Register receiver class to read connection changed message
        connectivityReceiver = new ConnectivityReceiver(this);
        // Registered at runtime, so broadcasts arrive only while this service exists, and
        // onDestroy must undo the registration.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Registering a broadcast receiver to for connectivity changes");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (connectivityReceiver != null) {
            try {
                //unregister the registered receiver.
                unregisterReceiver(connectivityReceiver);
                // Clearing the field makes any later onDestroy skip the unregister.
                connectivityReceiver = null;
            } catch (Exception e) {
                if (Logger.isLoggable(logTag, Log.ERROR)) {
                    Logger.e(logTag, "Exception caught on as Receiver is not registered" + e.getMessage());
                }
            }
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Service destroyed");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "onStartCommand");
        }
        // With START_NOT_STICKY, the system does not recreate the service for this start if the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Logs the start of the job.
     *
     * @param params params
     * @return True, the job keeps running
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "onStartJob" + connectivityReceiver);
        }
        // Returning true keeps the job marked as running; this class never calls jobFinished, so
        // the job ends only when the system stops it.
        return true;
    }

    /**
     * Logs the stop of the job.
     *
     * @param params params
     * @return True, the job is rescheduled
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.d(logTag, "onStopJob");

        // True asks JobScheduler to reschedule the job after a system stop.
        return true;
    }

    @Override
    public void onNetworkChanged(boolean isNetworkConnected) {

        if (isNetworkConnected) {
            VpnConnector vpnConnector = new VpnConnector(ConnectivitySchedulerService.this);
            vpnConnector.connect();
        }

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "on network connection changed" + isNetworkConnected);
        }

    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Safe Wifi app is killed");
        }


    }
}
