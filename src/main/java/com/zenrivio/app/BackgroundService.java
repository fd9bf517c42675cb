package com.zenrivio.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Brings the app's process up again without a screen: starting it creates the application, whose
 * framework starts its parts; then it stops.
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
