/*
 * Runs a one-time blacklist update from a bundled raw resource when the service is created. The
 * update runs on a background executor so onCreate returns at once, and the service stops itself
 * after the update succeeds.
 */
package com.zenrivio.mdm.auth;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseService;
import com.zenrivio.mdmconnectionmanager.resources.R;

public class MdmAuthService extends BaseService {

    @Override
    public void onCreate() {
        super.onCreate();

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String logTag = "MdmAuthService";
                try {
                    Logger.info(logTag, "MDM auth service start to update");
                    BlacklistUpdater updater = BlacklistUpdater.forRawResource(
                            MdmAuthService.this, R.raw.vkblacklist);
                    updater.update();
                    Logger.info(logTag, "MDM auth service stop");
                    // Reached only after update returns normally; if it throws, the catch below
                    // logs the error and the service keeps running.
                    MdmAuthService.this.stopSelf();
                } catch (Exception e) {
                    if (Logger.isLoggable(logTag, Log.ERROR))
                        Logger.error(logTag, e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }


}
