/*
 * Reads the Play install referrer through InstallReferrerClient. The single instance connects in
 * its constructor, but only when Google Play services report SUCCESS. The setup callback sets
 * connected, and getReferrerDetails blocks its caller until then or for about five seconds, reads
 * the details if the client is ready, and ends the connection. Because that connection is ended
 * after the first read, later calls find the client not ready and return null.
 */
package com.cybemex.engage;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

final class InstallReferrerHelper implements InstallReferrerStateListener, ReferrerProvider
{
    private static ReferrerProvider instance;

    private final InstallReferrerClient referrerClient;
    private final Context context;
    /**
     * Written by the setup callback and polled by getReferrerDetails, possibly on another thread.
     * volatile makes the write visible to the poller.
     */
    private volatile boolean connected;

    private InstallReferrerHelper(Context context)
    {
        this.context = context;
        this.referrerClient = InstallReferrerClient.newBuilder(context).build();

        try
        {
            int returnValue = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (returnValue == ConnectionResult.SUCCESS)
            {
                referrerClient.startConnection(this);
            }
            else
            {
                Log.w("ENG-InstallReferrerSvc", "Google Play Services is not available");
            }
        }
        catch (Exception e)
        {
            Log.e("ENG-InstallReferrerSvc", "Error initializing InstallReferrerClient", e);
        }
    }

    /**
     * The first context passed creates the instance. Later calls return it and ignore their
     * argument.
     */
    public static ReferrerProvider getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new InstallReferrerHelper(context);
        }

        return instance;
    }

    @Override
    public ReferrerDetails getReferrerDetails()
    {
        //wait up to 5 seconds for connection
        int counter = 0;
        // counter counts milliseconds in 100 ms steps, so at most 50 sleeps run. If setup never
        // reports, as when Play services were unavailable, the full five seconds pass before the
        // ready check. An interrupted sleep is logged and the wait continues.
        while (!connected && counter < 5000)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                Log.e("ENG-InstallReferrerSvc", "Error waiting for install referrer service", e);
            }

            counter += 100;
        }

        ReferrerDetails referrerDetails = null;

        if (referrerClient != null && referrerClient.isReady())
        {
            try
            {
                referrerDetails = referrerClient.getInstallReferrer();
            }
            catch (Exception e)
            {
                Log.e("ENG-InstallReferrerSvc", "Error retrieving install referrer details", e);
            }

            // Ended after any attempt, successful or not, so this client serves only one read.
            referrerClient.endConnection();
        }
        else
        {
            Log.w("ENG-InstallReferrerSvc", "Install referrer client is unable to connect to Google Play");
        }

        return referrerDetails;
    }

    public void onInstallReferrerSetupFinished(int responseCode)
    {
        String message = "";
        // Codes not listed here leave the message empty.
        switch (responseCode)
        {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                message = "Install referrer service connected";
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                message = "Install referrer API not supported";
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                message = "Install referrer service not available";
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                message = "Install referrer service not available. Developer error";
                break;
        }

        // Set for every response code, so a failed setup also ends the wait. isReady then decides
        // whether details are read.
        connected = true;
        String.format("InstallReferrerClient setup finished. StatusCode=%s, Message=%s", responseCode, message);

        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK)
        {
            Log.w("ENG-InstallReferrerSvc", message);
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected()
    {
        //  no op
    }

}
