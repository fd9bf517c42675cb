/*
 * Runs the self-heal POST off the main thread in doInBackground, marks the device registered in
 * AppSettings when the answer says provisioned, and returns a RestResponse that onPostExecute
 * passes to the callback on the main thread. ApiException and JSONException become a (false,
 * false) response instead of leaving the task.
 */
package com.renratro.android.common.rest.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.rest.callbacks.RestCallback;
import com.renratro.android.common.rest.model.RestResponse;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers an unregistered device with the account server (self-heal) and hands the answer to
 * the callback: failed (null answer or error), or whether the account is provisioned.
 */
public class ProvisioningRequestTask extends AsyncTask<Void, Void, RestResponse>
{
    private final Context context;
    private final RestCallback callback;

    public ProvisioningRequestTask(Context context, RestCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected RestResponse doInBackground(Void... params)
    {
        AppSettings settings = AppSettings.getInstance(context);
        try
        {
            // The body carries the device id and phone number taken from AppSettings; put can
            // throw JSONException, which the catch below handles.
            JSONObject answer = RestClient.getInstance(context).post("/core/api/v1/account/selfheal",
                    new JSONObject().put("deviceId", settings.getDeviceId()).put("phoneNumber", settings.getPhoneNumber()));
            // A missing "provisioned" field counts as false, so such an answer is successful but
            // not provisioned.
            boolean provisioned = answer.optBoolean("provisioned", false);
            if (provisioned)
            {
                // Only a true answer changes settings; false leaves the registered flag as it was
                // rather than clearing it.
                settings.setRegistered(true);
            }
            return new RestResponse(true, provisioned);
        }
        catch (ApiException | JSONException e)
        {
            return new RestResponse(false, false);
        }
    }

    @Override
    protected void onPostExecute(RestResponse response)
    {
        // Runs on the main thread with whatever doInBackground returned; the callback given to the
        // constructor must not be null.
        callback.onResult(response);
    }
}
