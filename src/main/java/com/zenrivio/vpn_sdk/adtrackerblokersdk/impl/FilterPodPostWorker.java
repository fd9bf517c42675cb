/*
 * Runs in the background under WorkManager to post the ad-blocker preference. doWork rebuilds the
 * license from the JSON in its input data, sends the boolean through TBPreferenceClient, and maps
 * the outcome to success, retry or failure.
 */
package com.zenrivio.vpn_sdk.adtrackerblokersdk.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.zenrivio.debug.Tracer;
import com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice.TBPreferenceClient;
import com.zenrivio.vpn_sdk.license.ATBLicense;

public class FilterPodPostWorker extends Worker {

    public static final String TAG = FilterPodPostWorker.class.getSimpleName();
    /**
     * Read from WorkerParameters, where WorkManager counts the first run as 0.
     */
    private int runAttemptCount = -1;

    public FilterPodPostWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.runAttemptCount = workerParams. getRunAttemptCount();
    }

    private boolean shouldRetry() {
        if(Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "existing count " + runAttemptCount);
        }
        // Runs 0 and 1 retry and run 2 fails, so a failing post is tried at most three times; for
        // example, after the second failure the count is 1, 1 < 2, and a third run is scheduled.
        boolean shouldretry = runAttemptCount < 2?true:false;
        if(Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "retry required " + shouldretry);
        }
        return shouldretry;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        // A missing flag defaults to false, which would post the blocker as off.
        boolean isATBEnabled = inputData.getBoolean("isATBEnabled", false);
        String json = getInputData().getString("ATBLicense");
        Gson gson = new Gson();
        ATBLicense license = gson.fromJson(json, ATBLicense.class);
        if(Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Do Work isEnabled = " + isATBEnabled + "licencse json " + json + " ATBLIcsence " + license);
        }
        boolean isSuccess = false;
        // If the license JSON is absent, Gson returns null, nothing is sent, and the run goes down
        // the retry or failure path.
        if(license != null) {
            TBPreferenceClient client = new TBPreferenceClient(license);
            isSuccess = client.sendPreference(isATBEnabled);
        }
        if(Tracer.isLoggable(TAG, Log.DEBUG) ) {
            Tracer.d(TAG,"Result = " + isSuccess);
        }
        if(isSuccess) {
            return Result.success();
        } else if (shouldRetry()) {
            if(Tracer.isLoggable(TAG, Log.DEBUG) ) {
                Tracer.d(TAG,"Retrying ");
            }
            return Result.retry();
        } else {
            return Result.failure();
        }
    }
}
