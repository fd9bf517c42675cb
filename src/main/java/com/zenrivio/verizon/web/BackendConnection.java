/*
 * Builds the URL from the configured login base and the request name, writes the body as UTF-8
 * JSON, reads the whole answer and parses it as one JSON object. Timeouts come from
 * SERVER_TIMEOUT_SECS; the connection is disconnected on every path, and errors surface as
 * IOException or JSONException to the caller.
 */
package com.zenrivio.verizon.web;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON request to the carrier backend named by the SERVER_LOGIN_URL setting (base URL plus
 * the request's name) and returns its JSON answer.
 */
public final class BackendConnection {

    private BackendConnection() {
    }

    public static JSONObject post(Context context, String request, JSONObject body) throws IOException, JSONException {
        ConfigManager config = ConfigManager.getInstance(context);
        String base = config.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
        // Configured in seconds, used in milliseconds: 30 gives 30000; 0 means HttpURLConnection
        // waits without limit.
        int timeout = config.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + request).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Writing the body sends the request; closing the stream here finishes it before the
            // answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // For an HTTP error status getInputStream throws IOException, so only successful
            // answers are parsed.
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    answer.write(buf, 0, n);
                }
            }
            // An empty or non-object body throws JSONException rather than returning an empty
            // object.
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
