package com.renratro.android.common.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.common.application.BaseApplication;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONObject;

import java.util.Map;

/**
 * The account server requests that could not be sent (kept by path, with their JSON bodies and the
 * time they were made); the boot sends them again with the auth token.
 */
public class RestRequestQueue
{
    private final Context context;
    private final SharedPreferences prefs;

    private RestRequestQueue(Context context)
    {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("rest_request_queue", Context.MODE_PRIVATE);
    }

    public static RestRequestQueue get(Context context)
    {
        return Holder.getInstance();
    }

    public boolean hasPendingRequests()
    {
        return !prefs.getAll().isEmpty();
    }

    /**
     * Sends the requests made at or after the given time (each "{time, body}") with the auth
     * token, on a thread of their own. Sent ones leave the queue; a failed one stays for the next
     * boot while retries is -1 (no limit), else it is dropped.
     */
    public void enqueue(final String authToken, final int retries, final long since)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
                {
                    try
                    {
                        JSONObject request = new JSONObject(String.valueOf(entry.getValue()));
                        if (request.optLong("time") >= since)
                        {
                            RestClient.getInstance(context).post(entry.getKey(), request.getJSONObject("body").put("authToken", authToken));
                            prefs.edit().remove(entry.getKey()).apply();
                        }
                    }
                    catch (Exception e)
                    {
                        if (retries != -1)
                        {
                            prefs.edit().remove(entry.getKey()).apply();
                        }
                    }
                }
            }
        }).start();
    }

    public static final class Holder
    {
        private static RestRequestQueue instance;

        private Holder()
        {
        }

        public static synchronized RestRequestQueue getInstance()
        {
            if (instance == null)
            {
                instance = new RestRequestQueue(BaseApplication.getInstance());
            }
            return instance;
        }
    }
}
