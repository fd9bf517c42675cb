/*
 * Sends the device's push registration id as JSON to the notification registration endpoint under
 * the API gateway URL. register POSTs the id and reports failure as IOException, while update PUTs
 * it and swallows errors. A lazily created, synchronized singleton keeps the application context.
 * The nested RestClient only reports whether genesis notifications are switched on in
 * configuration.
 */
package com.renratro.android.common.rest;

import android.content.Context;

import com.renratro.android.util.rest.Gateway;
import com.renratro.android.util.rest.GatewayProvider;
import com.renratro.psscore.utils.ConfigurationManager;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Registers the device's push token with the account server for its (genesis) notifications.
 */
public final class NotificationRegistrar
{
    private static NotificationRegistrar instance;
    private final Context context;

    /** Whether the account server's notification registration is on (configuration). */
    public static final class RestClient
    {
        private static final RestClient instance = new RestClient();

        public static RestClient getInstance()
        {
            return instance;
        }

        public boolean isGenesisNotificationEnabled()
        {
            return ConfigurationManager.getInstance().get("genesis_notification_enabled", Boolean.class, false);
        }
    }

    private NotificationRegistrar(Context context)
    {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is the one used, and later contexts are ignored.
     */
    public static synchronized NotificationRegistrar getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new NotificationRegistrar(context);
        }
        return instance;
    }

    public void register(String registrationId) throws IOException
    {
        send("POST", registrationId);
    }

    public void update(String registrationId)
    {
        try
        {
            send("PUT", registrationId);
        }
        catch (IOException e)
        {
            // the next start registers again
        }
    }

    private void send(String method, String registrationId) throws IOException
    {
        // The base URL is looked up on every send, so a changed gateway URL applies to the next
        // request.
        String base = GatewayProvider.getInstance(context).getUrl(Gateway.API);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/core/api/v1/notification/registration").openConnection();
        try
        {
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(new JSONObject().put("registrationId", registrationId).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (org.json.JSONException e)
            {
                // The JSONException from put is wrapped so that callers only ever see IOException.
                throw new IOException(e);
            }
            // Integer division tests the status class, so every code from 200 to 299 passes. For
            // example, 204 / 100 = 2 passes, while 404 / 100 = 4 throws.
            if (connection.getResponseCode() / 100 != 2)
            {
                throw new IOException("registration answered " + connection.getResponseCode());
            }
        }
        finally
        {
            // Runs on success and on every failure, including the thrown status error.
            connection.disconnect();
        }
    }
}
