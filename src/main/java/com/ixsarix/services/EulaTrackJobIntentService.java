package com.ixsarix.services;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.utils.EulaScheduler;

public class EulaTrackJobIntentService extends JobIntentService {

    public static final String  TAG = EulaTrackJobIntentService.class.getSimpleName ();

    /**
     * JobIntentService calls this on a background thread, so sendEula may block without stalling
     * the UI.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Sending EULA after CSP id is fetched");
        }
        EulaScheduler eulaScheduler = new EulaScheduler (this);
        eulaScheduler.sendEula ("2");
    }
}
