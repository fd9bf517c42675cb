package com.renratro.android.security.client;

import android.content.Context;

import com.renratro.android.security.model.AppRatingResult;
import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The security server's client for app ratings: asks the server at the security server URL about
 * an app by its APK hash.
 */
public class EventProcessor
{
    private static EventProcessor instance;

    public static synchronized EventProcessor getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new EventProcessor();
        }
        return instance;
    }

    /**
     * The server's rating of the app with this APK hash; null when the server holds no rating
     * (no privacy category) for it.
     */
    public AppRatingResult getAppRating(String hash, String securityServerUrl, String sessionId, String appName)
            throws RequestFailedException
    {
        if (securityServerUrl == null)
        {
            throw new RequestFailedException("no security server url");
        }
        JSONObject rating;
        try
        {
            JSONObject app = new JSONObject().put("hash", hash).put("name", appName);
            JSONObject body = new JSONObject().put("session", sessionId).put("apps", new JSONArray().put(app));
            rating = RestClient.postJson(securityServerUrl, body).getJSONArray("apps").optJSONObject(0);
        }
        catch (Exception e)
        {
            throw new RequestFailedException("app rating request failed", e);
        }
        if (rating == null || !rating.has("category"))
        {
            return null;
        }
        return new AppRatingResult(rating.optString("hash", hash), rating.optString("category"), rating);
    }
}
