package com.zenrivio.oobe;

import android.content.Context;

import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a registration request to the backend named by the SERVER_LOGIN_URL setting and reads its
 * answer code.
 */
final class BackendClient {

    private BackendClient() {
    }

    static ResultCode post(Context context, String request, JSONObject body) {
        ConfigManager config = ConfigManager.getInstance(context);
        String base = config.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
        int timeout = config.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/" + request).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    answer.write(buf, 0, n);
                }
            }
            int code = new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8)).optInt("code", -1);
            ResultCode[] codes = ResultCode.values();
            return code >= 0 && code < codes.length ? codes[code] : ResultCode.UNKNOWN;
        } catch (java.io.IOException e) {
            return ResultCode.ERROR_NETWORK;
        } catch (org.json.JSONException e) {
            return ResultCode.INVALID_XML_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
