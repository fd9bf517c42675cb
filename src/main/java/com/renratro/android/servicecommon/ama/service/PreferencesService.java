/*
 * Fetches the account's preferences by posting the account identifier from AppSettings, then maps
 * the JSON answer onto PreferencesResponseModel with Gson.
 */
package com.renratro.android.servicecommon.ama.service;

import android.content.Context;

import com.google.gson.Gson;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.servicecommon.ama.service.models.PreferencesResponseModel;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's preferences on the account server.
 */
public class PreferencesService
{
    /** The account's preferences; null when the server cannot be asked. */
    public PreferencesResponseModel getPreferences(Context context)
    {
        try
        {
            JSONObject answer = RestClient.getInstance(context).post("/core/api/v1/account/preferences",
                    new JSONObject().put("accountId", AppSettings.getInstance(context).getAccountIdentifier()));
            // Gson maps by field name, so answer keys with no matching field are dropped and
            // missing keys leave fields at their defaults.
            return new Gson().fromJson(answer.toString(), PreferencesResponseModel.class);
        }
        catch (ApiException | JSONException e)
        {
            // API and JSON errors both become null, so callers must check the result before use.
            return null;
        }
    }
}
