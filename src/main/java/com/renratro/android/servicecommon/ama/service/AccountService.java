package com.renratro.android.servicecommon.ama.service;

import android.content.Context;

import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.util.uri.ConfigurationUris;

import org.json.JSONObject;

/**
 * Account calls to the support data service.
 */
public class AccountService
{
    private final Context context;
    private final ConfigurationUris uris;

    public AccountService(Context context, ConfigurationUris uris)
    {
        this.context = context;
        this.uris = uris;
    }

    /** Registers a user's device with the support data service; the server's answer. */
    public JSONObject register(JSONObject request) throws ApiException
    {
        return RestClient.getInstance(context).post("/core/api/v1/account/register", request);
    }
}
