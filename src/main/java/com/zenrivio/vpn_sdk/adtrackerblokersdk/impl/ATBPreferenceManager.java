/*
 * Sends the ad-blocker preference to the MMS cloud service first. Once that succeeds while the VPN
 * is connected, it queues a WorkManager job that posts the same value through FilterPodPostWorker.
 * Both setPreference variants follow the same rule: the MMS result alone decides success, and the
 * worker post is a side step whose outcome is never reported back. The license reaches the worker
 * as Gson JSON in the work input data, because Data holds only simple values.
 */
package com.zenrivio.vpn_sdk.adtrackerblokersdk.impl;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.zenrivio.debug.Tracer;
import com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.mmscloudservice.ATBMMSService;
import com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice.ATBServiceParams;
import com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice.TBPreferenceClient;
import com.zenrivio.vpn_sdk.adtrackerblokersdk.interfaces.ATBPreferenceService;
import com.zenrivio.vpn_sdk.impl.VPNManagerImpl;
import com.zenrivio.vpn_sdk.interfaces.VPNManager;
import com.zenrivio.vpn_sdk.license.ATBLicense;

public class ATBPreferenceManager implements ATBPreferenceService {
    private Context context;
    VPNManager vpnManager;
    private static final String TAG = "b";
    ATBMMSService mmsService;
    ATBLicense license;

    /**
     * Blocking variant: the return value is the MMS result, and enqueuing the follow-up job does
     * not change it.
     */
    @Override
    public boolean setPreference(boolean status) {
        boolean success = mmsService.sendPreferenceToMMSCloud(status);
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, ("Success status = " + success));
        }
        if (success) {
            applyPreferenceIfConnected(status);
        }
        return success;
    };

    @Override
    public void setPreference(final boolean status, final PreferenceCallback callback) {
        sendPreferenceToMms(status, callback);
    }

    /**
     * The callback must not be null, since onResult is called on both branches; it receives true
     * only after the enqueue step has run.
     */
    private void sendPreferenceToMms(boolean status, PreferenceCallback callback) {
        mmsService.sendPreferenceToMMSCloud(status, new TBPreferenceClient.SendCallback() {
            @Override
            public void onComplete(boolean success) {
                if(success) {
                    applyPreferenceIfConnected(status);
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * The VPN manager is the shared VPNManagerImpl instance, so its context comes from whichever
     * caller first reached getInstance.
     */
    public ATBPreferenceManager(ATBServiceParams serviceParams, ATBLicense tbLicence){
        this.context = serviceParams.getContext();
        mmsService = new ATBMMSService(serviceParams.getUserId(), serviceParams.getProvisionId(), tbLicence);
        vpnManager = VPNManagerImpl.getInstance(serviceParams.getContext());
        this.context = serviceParams.getContext();
        this.license = tbLicence;
    }

    private boolean isVpnActive() {
        return vpnManager.isVpnConnected();
    }

    /**
     * When the VPN is down nothing is queued, and the post waits for a later setPreference call
     * made while connected.
     */
    private void applyPreferenceIfConnected(boolean status) {
        if(isVpnActive()) {
            enqueueFilterPodPost(status);
        }
    }


    /**
     * With a null context the post is skipped silently, and the caller still sees success from the
     * MMS step.
     */
    private void enqueueFilterPodPost(boolean status) {

      if(context == null) return;
        Gson gson = new Gson();
        String ATBLicenseJson = gson.toJson(license);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data payloadData = new Data.Builder()
                .putBoolean("isATBEnabled", status)
                .putString("ATBLicense", gson.toJson(license))
                .build();
        OneTimeWorkRequest filterPodPostWork =
                new OneTimeWorkRequest.Builder(FilterPodPostWorker.class)
                        .setConstraints(constraints)
                        .setInputData(payloadData)
                        .build();
        // REPLACE under the worker's TAG drops any queued job for an older value, so rapid toggles
        // leave only the latest status pending; the CONNECTED constraint holds the job until a
        // network is available.
        WorkManager.getInstance(context).beginUniqueWork(FilterPodPostWorker.TAG, ExistingWorkPolicy.REPLACE,
                filterPodPostWork).enqueue();
    }
}
