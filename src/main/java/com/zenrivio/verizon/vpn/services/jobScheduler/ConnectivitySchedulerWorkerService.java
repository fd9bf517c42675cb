/*
 * Runs as a WorkManager worker built on BaseWSWorker. doWork reads the VpnManager singleton, logs
 * whether it is initialized when the ESAFE_WIFI component config is enabled, and reports success
 * unless an exception is thrown. The operationStart overloads and operationEnded call BaseWSWorker
 * first and then add logging; operationEnded also cancels every notification the app has posted.
 * onNetworkChanged starts a VPN connection through VpnConnector when its argument is true. This
 * class registers no receiver itself, so that method runs only when some caller invokes it.
 */
package com.zenrivio.verizon.vpn.services.jobScheduler;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.Data;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.handlers.VpnConnector;
import com.zenrivio.wsstorage.MSSComponentConfig;

public class ConnectivitySchedulerWorkerService extends BaseWSWorker implements ConnectivityListener {

    private static final String logTag = ConnectivitySchedulerWorkerService.class.getSimpleName();

    public ConnectivitySchedulerWorkerService(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @Override
    public void operationStart(String taskId, String opsType) {

        super.operationStart(taskId, opsType);

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "VPN Service on Ops started");
        }
    }

    @Override
    public void operationStart(String command, String taskId, int retries) {
        super.operationStart(command, taskId, retries);
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "VPN service on Ops started");
        }
    }
    @Override
    public void operationEnded(String taskId, String opsType, Data result) {

        super.operationEnded(taskId, opsType, result);

        Logger.d(logTag, "VPN service operation ended");


        // cancelAll clears every notification this app has posted, not only those tied to this
        // worker.
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Safe Wifi app is killed");
        }

    }
    @Override
    public void onNetworkChanged(boolean isNetworkConnected) {
        if (isNetworkConnected) {
            // A new VpnConnector is built on each connected callback, using the application
            // context.
            VpnConnector vpnConnector = new VpnConnector(getApplicationContext());
            vpnConnector.connect();
        }

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "on network connection changed" + isNetworkConnected);
        }
    }
    @Override
    public ListenableWorker.Result doWork() {

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "workManager Service Startedwork Manager Service is getting printed");
        }

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Work manager Service created");
        }

        // Any exception from the VpnManager lookup or the config check becomes Result.failure;
        // otherwise the work reports success even though it only logs.
        try {
            VpnManager vpnManager = VpnManager.getInstance(getApplicationContext());

            // When ESAFE_WIFI is disabled nothing is logged, and the result is still success.
            if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())) {
                if (!vpnManager.isInitialized()) {
                    Logger.d(logTag, "Initializing VPN");
                } else {
                    Logger.d(logTag, "VPN is Initialized");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success();
    }

}
