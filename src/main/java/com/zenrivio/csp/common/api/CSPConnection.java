/*
 * A builder fixes the services and callbacks, and connect then resolves the discovery URL off the
 * caller's thread and reports to the callbacks. After a successful connect, call posts
 * synchronously and completes a typed result. disconnect clears the URL, so later calls throw.
 */
package com.zenrivio.csp.common.api;

import android.content.Context;
import android.util.Log;

import com.zenrivio.csp.common.result.ConnectionCallbacks;
import com.zenrivio.csp.common.result.CspResult;
import com.zenrivio.csp.internal.base.environment.EnvironmentConfig;
import com.zenrivio.csp.internal.base.logging.LogSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A session with the CSP service at the service discovery URL, for the services it was built with.
 * Connecting reports to the callbacks on the client's worker thread, where the calls then run:
 * each call is a POST of its JSON body to {url}/{service}/{operation} and returns its completed
 * result.
 */
public class CSPConnection {
    private static final String TAG = "CSPConnection";
    /**
     * Static and single-threaded, so the connects of all connections in the process queue on one
     * thread in the order they were asked for.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Context mContext;
    private final Set<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    /**
     * Null until connected and again after disconnect. call uses it both as the connected flag and
     * as the base of every request URL.
     */
    private String mUrl;

    private CSPConnection(Builder builder) {
        mContext = builder.mContext;
        mApis = builder.mApis;
        mCallbacks = builder.mCallbacks;
    }

    public static class Builder {
        private final Context mContext;
        private final Set<Api> mApis = new HashSet<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public CSPConnection build() {
            return new CSPConnection(this);
        }
    }

    public void connect() {
        WORKER.execute(this::connected);
    }

    private void connected() {
        mUrl = EnvironmentConfig.getServiceDiscoveryUrl(mContext);
        // A null or empty discovery URL gives status 1 and onFailure for every callback; any other
        // URL gives 0 and onSuccess.
        CSPConnectionResponse resp = new CSPConnectionResponse(mUrl == null || mUrl.isEmpty() ? 1 : 0);
        for (ConnectionCallbacks callbacks : mCallbacks) {
            if (resp.getStatus() == 0) {
                callbacks.onSuccess(resp);
            } else {
                callbacks.onFailure(resp);
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void disconnect() {
        // onStop is sent only when the connection was connected, so a second disconnect reports
        // nothing.
        if (mUrl != null) {
            mUrl = null;
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onStop(new CSPConnectionResponse(0));
            }
        }
    }

    /** Sends one call of a service this connection was built with and waits for its answer. */
    public <R extends CspResult> R call(Api api, String operation, String body, R result) {
        // Api does not override equals, so membership is by instance. The shared constants such as
        // CspCore.API match, but a new Api with the same name does not.
        if (mUrl == null || !mApis.contains(api)) {
            throw new IllegalStateException("Not connected to " + api.getName());
        }
        // For service core and operation getToken, the request goes to {url}/core/getToken. The
        // call blocks the calling thread until the answer has been read.
        post(mUrl + "/" + api.getName() + "/" + operation, body, result);
        return result;
    }

    private static void post(String url, String body, CspResult result) {
        if (LogSettings.isEnabled()) {
            Log.d(TAG, "POST " + url + (LogSettings.isVerbose() ? " " + body : ""));
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                // A null body is sent as an empty one.
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Codes below 400 read the normal stream and the rest read the error stream. The error
            // stream may be null; the data then stays empty, and the result still completes with
            // the code.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
                in.close();
            }
            result.complete(code, data.toString("UTF-8"), null);
        } catch (Exception e) {
            // Any failure, from a malformed URL to a read error, completes the result with code
            // -1, no data and the exception, instead of reaching the caller.
            result.complete(-1, null, e);
        }
    }
}
