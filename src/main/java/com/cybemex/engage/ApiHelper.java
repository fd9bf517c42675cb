/*
 * Holds one Volley request queue for the SDK and builds the headers of its API calls. getHeaders
 * reuses the token stored in EnginePreferences while it is valid and not past its expiry date.
 * Otherwise requestToken posts to the token URL with the API key as Basic authorization, blocks up
 * to 30 seconds for the answer and stores a valid token as JSON. When no valid token can be had,
 * the headers are returned without Authorization.
 */
package com.cybemex.engage;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SDK's request queue and the OAuth headers of its API calls: a client-credentials token
 * for the app's API key, fetched when none is stored or the stored one has expired.
 */
final class ApiHelper {
    private static ApiHelper instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private ApiHelper(Context context) {
        this.context = context.getApplicationContext();
        // One queue for the process, built on the application context; other SDK code adds its
        // requests to it through getRequestQueue.
        requestQueue = Volley.newRequestQueue(this.context);
    }

    static synchronized ApiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ApiHelper(context);
        }
        return instance;
    }

    final RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /** Called on a network thread: it may wait for a new token. */
    final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        AuthToken token = EnginePreferences.getInstance(context).getAuthToken();
        // A token without an expiry date counts as expired, so a new one is fetched instead of
        // sending it.
        if (token == null || !token.isValid() || token.expirationDate == null
                || token.expirationDate.before(new Date())) {
            token = requestToken();
        }
        // Checked again because requestToken returns null on a timeout, an error or an invalid
        // answer.
        if (token != null && token.isValid()) {
            headers.put("Authorization", token.tokenType + " " + token.accessToken);
        }
        return headers;
    }

    private AuthToken requestToken() {
        // The future serves as both the success and the error listener, so get() either returns
        // the JSON or throws.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.Engage.tokenUrl,
                new JSONObject(), future, future) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + Engage.getApiKey());
                return headers;
            }
        };
        request.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
        requestQueue.add(request);
        try {
            // Blocks the calling thread for up to 30 seconds; a timeout or error lands in the
            // catch and yields null.
            AuthToken token = new AuthToken(future.get(30, TimeUnit.SECONDS));
            if (token.isValid()) {
                // Only a valid token is stored, so an invalid answer leaves the previously stored
                // value in place.
                EnginePreferences.getInstance(context).putString2("authToken", token.toJson());
                return token;
            }
        } catch (Exception e) {
            Log.w("ENGAGE-ApiHelper", "Error retrieving auth token", e);
        }
        return null;
    }
}
