package com.renratro.android.common.rest.model;

import android.content.Context;

import com.renratro.android.app.util.ActionCounter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the newer API telling the server that a device action reached a state ("complete").
 */
public class CompleteRequest
{
    private final String deviceId;
    private final String state;

    public CompleteRequest(Context context, String state)
    {
        this.deviceId = ActionCounter.getDeviceIdentifier(context);
        this.state = state;
    }

    public String getPath()
    {
        return "/core/api/v1/event";
    }

    public JSONObject getBody()
    {
        try
        {
            return new JSONObject().put("deviceId", deviceId).put("state", state);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
