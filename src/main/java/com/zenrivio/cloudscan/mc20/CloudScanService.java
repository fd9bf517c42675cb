package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zenrivio.debug.Tracer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks apps up in the cloud: each app is identified by package name, APK hash and signing
 * certificate digest; answers are cached in the reputation store until their time-to-live ends.
 */
public class CloudScanService implements CloudScanRegistry {
    private static final String TAG = "CloudScanService";
    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean started = false;

    CloudScanService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    private static final class Task implements ScanTask {
        volatile boolean cancelled = false;

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    public ScanTask scan(final List<String> pkgNames, final ScanOptions options, final TaskListener listener) {
        if (!started) {
            return null;
        }
        final Task task = new Task();
        final List<String> pkgs = new ArrayList<String>(pkgNames);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                int code = lookUp(pkgs, options != null && options.forceUpdate, listener, task);
                listener.onTaskFinished(code);
            }
        });
        return task;
    }

    private int lookUp(List<String> pkgs, boolean force, TaskListener listener, Task task) {
        ReputationStore store = ReputationStoreFactory.getInstance(context);
        JSONArray query = new JSONArray();
        for (String pkg : pkgs) {
            AppReputation cached = force ? null : store.getAppReputation(pkg);
            if (cached != null) {
                listener.onAppResult(0, pkg, new AppResult(cached));
                continue;
            }
            try {
                query.put(describe(pkg));
            } catch (JSONException e) {
                listener.onAppResult(1, pkg, null);
            }
        }
        if (query.length() == 0 || task.cancelled) {
            return 0;
        }
        CloudScanSession session = CloudScanClient.getInstance(context).getSession();
        JSONArray answers;
        try {
            JSONObject request = new JSONObject().put("key", session.getServerConfig().key)
                    .put("locale", session.getLocale().toString()).put("affid", session.getAffiliateId())
                    .put("apps", query);
            answers = new JSONObject(post(session.getServerConfig().url, request.toString())).getJSONArray("apps");
        } catch (IOException | JSONException | RuntimeException e) {
            Tracer.w(TAG, "Cloud lookup failed: " + e);
            for (int i = 0; i < query.length(); i++) {
                listener.onAppResult(2, query.optJSONObject(i).optString("pkg"), null);
            }
            return 2;
        }
        String locale = ((ReputationStoreImpl) store).getCurrentLocale();
        for (int i = 0; i < answers.length() && !task.cancelled; i++) {
            JSONObject a = answers.optJSONObject(i);
            AppReputation rep = new AppReputation(a.optString("pkg"));
            rep.rating = a.optInt("rating", BaseReputation.RATING_UNKNOWN);
            rep.notableFlag = a.optInt("notable", 0);
            JSONObject t = a.optJSONObject("threat");
            if (t != null) {
                rep.threatInfo = new AppReputation.ThreatInfo();
                rep.threatInfo.type = t.optInt("type", -1);
                rep.threatInfo.name = t.optString("name", null);
                rep.threatInfo.variant = t.optString("variant", null);
            }
            rep.setLocale(locale);
            rep.markUpdated();
            store.putAppReputation(rep);
            ScanHistory.getInstance(context).recordLookup(rep.pkgName);
            listener.onAppResult(0, rep.pkgName, new AppResult(rep));
        }
        return 0;
    }

    private JSONObject describe(String pkg) throws JSONException {
        JSONObject o = new JSONObject().put("pkg", pkg);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            o.put("version", info.versionCode);
            if (info.signatures != null && info.signatures.length > 0) {
                Signature sig = info.signatures[0];
                o.put("cert", hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())));
            }
            if (info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(info.applicationInfo.sourceDir)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        md.update(buf, 0, n);
                    }
                }
                o.put("hash", hex(md.digest()));
            }
        } catch (Exception e) {
            // described by package name only
        }
        return o;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    answer.write(buf, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
