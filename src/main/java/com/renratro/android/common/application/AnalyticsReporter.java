package com.renratro.android.common.application;

import android.content.Context;

import com.google.gson.Gson;
import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.chain.ReportChain;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends a batch of analytics events as a JSON list to the analytics URL.
 */
public class AnalyticsReporter implements ReportChain<AnalyticsEventEntity>
{
    private final String url;

    public AnalyticsReporter(Context context, String url)
    {
        this.url = url;
    }

    @Override
    public void handle(List<AnalyticsEventEntity> task) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(new Gson().toJson(task).getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2)
            {
                throw new IOException("analytics server answered " + connection.getResponseCode());
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
