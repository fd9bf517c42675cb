package com.renratro.android.sync.reporting;

import android.content.Context;

import com.renratro.android.sync.util.SyncConfig;
import com.renratro.android.util.rest.RestClient;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.json.JSONObject;

/**
 * Reports each sync's start to the sync server (its trigger, direction, types and report id).
 */
public final class SyncReporter
{
    private static final Logger logger = LoggerFactory.getLogger(SyncReporter.class);
    private static SyncReporter instance;
    private final Context context;
    private String reportId = "nil";

    private SyncReporter(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncReporter getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SyncReporter(context);
        }
        return instance;
    }

    public String getReportId()
    {
        return reportId;
    }

    public void setReportId(String reportId)
    {
        this.reportId = reportId;
    }

    /** Writes the battery level a sync starts at to the support log. */
    public void recordBatteryLevel(int batteryLevel)
    {
        logger.info("Battery level at sync start: " + batteryLevel + "%");
    }

    /** Sent off the main thread; the id becomes the current report id. */
    public void report(String type, String direction, String flags, String id, boolean byPhoneNumber)
    {
        reportId = id;
        final String url = SyncConfig.getServerUrl(context) + "/report";
        final JSONObject body = new JSONObject();
        try
        {
            body.put("type", type).put("direction", direction).put("types", flags).put("reportId", id).put("byPhoneNumber", byPhoneNumber);
        }
        catch (org.json.JSONException e)
        {
            throw new IllegalStateException(e);
        }
        send(url, body);
    }

    private static void send(final String url, final JSONObject body)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    RestClient.postJson(url, body);
                }
                catch (Exception e)
                {
                    logger.warn("sync report not sent: " + e.getMessage());
                }
            }
        }.start();
    }

    /** An error of the sync, sent off the main thread with the current report id. */
    public void reportError(int code, String message, String fileName, String mimeType, long fileSize, Exception cause)
    {
        final String url = SyncConfig.getServerUrl(context) + "/report";
        final JSONObject body = new JSONObject();
        try
        {
            body.put("type", "error").put("code", code).put("message", message).put("file", fileName).put("reportId", reportId);
        }
        catch (org.json.JSONException e)
        {
            throw new IllegalStateException(e);
        }
        send(url, body);
    }
}
