// Stand-in for the site reputation engine (its rating cloud can't be had): asks a rating server (the SA setting "rating_url", on this machine) about each URL a browser shows and sends the browser to the server's warning page for a risky one, with a signed link to visit it anyway.
package com.zenrivio.android.siteadvisor.service;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.gti.verify.TokenVerifier;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.urldetection.core.BrowserDetector;
import com.zenrivio.app.MessageToast;
import com.zenrivio.sa.resources.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SiteAdvisor {
    private static final String SCHEME = "siteadvisor";
    private static SiteAdvisor sInstance;
    private final Context mContext;
    private final Set<String> mVisited = Collections.synchronizedSet(new HashSet<String>());
    private volatile String mBrowserPackage;
    private volatile boolean mAlertsEnabled;

    private SiteAdvisor(Context context) {
        mContext = context.getApplicationContext();
        mAlertsEnabled = SAStorageAgent.getSettingsStorage(mContext).getBoolean("toast", false);
    }

    public static synchronized SiteAdvisor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SiteAdvisor(context);
        }
        return sInstance;
    }

    public String getScheme() {
        return SCHEME;
    }

    public String getBrowserPackage() {
        return mBrowserPackage;
    }

    void setAlertsEnabled(boolean enabled) {
        mAlertsEnabled = enabled;
    }

    public void checkUrl(final String url, BrowserDetector detector) {
        mBrowserPackage = detector.getPackageName();
        if (mVisited.contains(url)) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String threat = new JSONObject(post(new JSONObject().put("url", url))).optString("threat", "none");
                    if (!"none".equals(threat)) {
                        warn(url, threat);
                    }
                } catch (Exception e) {
                    Logger.debug("SiteAdvisor", "No rating for " + url, e);
                }
            }
        });
    }

    /** The user chose to visit a site that was warned about: it is not warned again, and the server hears of it. */
    public void onVisited(String url) {
        mVisited.add(url);
        try {
            post(new JSONObject().put("visited", url));
        } catch (Exception e) {
            Logger.debug("SiteAdvisor", "Visit not reported", e);
        }
    }

    private void warn(String url, String threat) {
        String link = SCHEME + ":visit?url=" + Uri.encode(url);
        link = link + "&token=" + new TokenVerifier(mContext).sign(link);
        DeviceAdminChecker.openUrl(mContext, mBrowserPackage, getRatingUrl() + "/warning?threat=" + Uri.encode(threat)
                + "&url=" + Uri.encode(url) + "&continue=" + Uri.encode(link));
        if (mAlertsEnabled) {
            MessageToast.makeText(mContext, mContext.getString(R.string.sa_browser_notification,
                    mContext.getString(R.string.app_short_name)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRatingUrl() {
        return SAStorageAgent.getSettingsStorage(mContext).getString("rating_url", "http://localhost:8082/sa_rating");
    }

    private String post(JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getRatingUrl()).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
