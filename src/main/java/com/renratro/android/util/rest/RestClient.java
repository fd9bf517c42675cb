package com.renratro.android.util.rest;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.exception.ApiException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON calls to the account server (the API gateway).
 */
public final class RestClient
{
    private final Context context;

    private RestClient(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static RestClient getInstance(Context context)
    {
        return new RestClient(context);
    }

    /** Sends the device's state (account, version) with the given values; null when it failed. */
    public JSONObject sendRequest(Map<String, String> params)
    {
        AppSettings settings = AppSettings.getInstance(context);
        JSONObject body = new JSONObject(params == null ? new java.util.HashMap<String, String>() : params);
        try
        {
            body.put("accountId", settings.getAccountIdentifier()).put("appVersion", settings.getAppVersion());
            return post("/core/api/v1/device", body);
        }
        catch (org.json.JSONException | ApiException e)
        {
            return null;
        }
    }

    /** POSTs the body to the path of the API gateway; the answer's JSON (empty for none). */
    public JSONObject post(String path, JSONObject body) throws ApiException
    {
        String base = GatewayProvider.getInstance(context).getUrl(Gateway.API);
        if (base == null)
        {
            throw new ApiException("no API gateway");
        }
        try
        {
            return postJson(base + path, body);
        }
        catch (ApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ApiException("call to " + path + " failed", e);
        }
    }

    /** POSTs the JSON body to the URL; the answer's JSON (empty for none). */
    public static JSONObject postJson(String url, JSONObject body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2)
            {
                throw new ApiException("server answered " + code);
            }
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) > 0; )
                {
                    answer.write(chunk, 0, n);
                }
                String text = answer.toString("UTF-8").trim();
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** Acknowledges a server action to the account server. */
    public void sendAck(String operation, String status, String content, long timestamp) throws ApiException
    {
        try
        {
            post("/core/api/v1/ack", new JSONObject().put("operation", operation).put("status", status)
                    .put("content", content).put("timestamp", timestamp));
        }
        catch (org.json.JSONException e)
        {
            throw new ApiException(e.getMessage());
        }
    }

    /** Whether the account server can be reached now: a network, and a registered device. */
    public static final class Status
    {
        private static final Status instance = new Status();

        public static Status getInstance()
        {
            return instance;
        }

        public boolean isConnected()
        {
            android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) com.renratro.android.common.application.BaseApplication
                    .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            return network != null && network.isConnected();
        }

        public boolean isRegistered()
        {
            return AppSettings.getInstance(com.renratro.android.common.application.BaseApplication.getInstance()).isRegistered();
        }
    }

    /** Posts a request of the newer API (its path and body). */
    public void send(com.renratro.android.common.rest.model.CompleteRequest request)
            throws com.renratro.android.util.exception.RequestFailedException, ApiException
    {
        post(request.getPath(), request.getBody());
    }
}
