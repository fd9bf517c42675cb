/*
 * Collects a notification event from a type plus optional campaign, A/B segment and category
 * fields. send posts the event as JSON to the genesis notification events API on a new thread. The
 * URI is resolved on the caller's thread, while the connection, write and response read happen on
 * the worker. Errors on the worker are only logged.
 */
package com.renratro.android.common.reporting.genesis;

import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * What the user did with a notification of a campaign, reported to the campaign (genesis) service.
 */
public class NotificationEvent
{
    private static final Logger logger = LoggerFactory.getLogger(NotificationEvent.class);

    public enum Type
    {
        OPENED
    }

    private final Type type;
    private String campaignId;
    private String abSegmentId;
    private String messageCategory;

    public NotificationEvent(Type type)
    {
        this.type = type;
    }

    public void setCampaignId(String campaignId)
    {
        this.campaignId = campaignId;
    }

    public void setAbSegmentId(String abSegmentId)
    {
        this.abSegmentId = abSegmentId;
    }

    public void setMessageCategory(String messageCategory)
    {
        this.messageCategory = messageCategory;
    }

    /** Posts the event on its own thread. */
    public void send()
    {
        // Resolved before the thread starts, so a failure in this lookup throws to the caller
        // rather than inside the worker.
        final String uri = ServiceFactory.getInstance().getService(ConfigurationUris.class)
                .createApiUri("api/v1/notification/events", "genesis");
        // The worker reads the fields when it runs, not when send is called, so setter calls made
        // after send can still change what is posted.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // JSONObject.put with a null value removes the key, so unset fields are left
                    // out of the body rather than sent as null.
                    JSONObject event = new JSONObject().put("type", type.name()).put("campaignId", campaignId)
                            .put("abSegmentId", abSegmentId).put("messageCategory", messageCategory);
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(event.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code completes the exchange. Its value is not checked,
                    // so any HTTP status counts as sent.
                    connection.getResponseCode();
                    connection.disconnect();
                }
                catch (Exception e)
                {
                    // JSON, URL and I/O errors all end here, and the event is dropped.
                    logger.warn("Notification event not sent: " + e);
                }
            }
        }, "NotificationEvent").start();
    }
}
