package com.renratro.android.locate.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renratro.android.servicecommon.exception.OperationException;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.location.LocationData;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.util.rest.model.LocationModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts the device's locations to the account server.
 */
public class LocationHelper
{
    private final Context context;

    public LocationHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Sends the locations (sync: the stored ones, else one fix as it came); a failed call leaves
     * them to the caller's next try.
     */
    public void sendLocations(boolean sync, List<LocationData> locations) throws OperationException
    {
        List<LocationModel> models = new ArrayList<LocationModel>();
        for (LocationData location : locations)
        {
            models.add(new LocationModel(location));
        }
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.add("locations", gson.toJsonTree(models));
        body.addProperty("sync", sync);
        try
        {
            RestClient.getInstance(context).post("/core/api/v1/location", new JSONObject(gson.toJson(body)));
        }
        catch (ApiException | JSONException e)
        {
            throw new OperationException("Failed to send the locations", e);
        }
    }
}
