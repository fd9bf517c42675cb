/*
 * Posts the request model's provisioning fields to the status endpoint: push registration id,
 * hardware id hash, status and first-open time. Failures are reported as an IOException.
 */
package com.renratro.android.servicecommon.ama.service;

import android.content.Context;

import com.renratro.android.servicecommon.ama.service.models.ProvisioningStatusUpdateRequestModel;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The support data service's registration calls: the provisioning status update.
 */
public class PssRegistrationModule
{
    /** Tells the server the device's provisioning status; true once it took it. */
    public boolean updateProvisioningStatus(Context context, ProvisioningStatusUpdateRequestModel model) throws IOException
    {
        try
        {
            RestClient.getInstance(context).post("/core/api/v1/provisioning/status", new JSONObject()
                    .put("gcmRegistrationId", model.gcmRegistrationId).put("hardwareIdMd5", model.hardwareIdMd5)
                    .put("provisioningStatus", model.provisioningStatus)
                    .put("applicationFirstOpenTimeStamp", model.applicationFirstOpenTimeStamp));
            // The server's answer is not read. The method returns true once the post completes and
            // otherwise throws, so it never returns false.
            return true;
        }
        catch (org.json.JSONException | com.renratro.android.util.exception.ApiException e)
        {
            // JSON and API errors are wrapped into the declared IOException, with the original as
            // its cause.
            throw new IOException(e);
        }
    }
}
