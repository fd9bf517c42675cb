package com.ixsarix.core.services;

import android.content.Context;

import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.dataStorage.DataStorage;

/**
 * The anti-theft work that runs from the app's start: on an activated device, the heartbeat with
 * the command server.
 */
public class ServiceStarter {
    private final Context context;

    public ServiceStarter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        if (DataStorage.getInstance(context).isActivated()) {
            HeartBeatTask.schedule(context);
        }
    }
}
