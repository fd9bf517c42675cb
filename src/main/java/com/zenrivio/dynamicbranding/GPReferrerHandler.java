package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.JsonStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Google Play campaign tracking Intents
 */
public class GPReferrerHandler extends JobIntentService {
    private static final String TAG = "GPReferrerHandler";

    /**
     * Unique job ID
     */
    static final int JOB_ID = 10500;

    /**
     * Convenience method for enqueuing work in to this service
     */
    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, GPReferrerHandler.class, JOB_ID, work);
    }

    /**
     * Receive Google Play Campaign tracking Intents
     */
    @Override
    protected void onHandleWork(Intent intent) {
    	// Make sure the app framework is properly initialized
        AppFramework.get(this).ensureInitialized();
        // Process GP intent
        try {
            String referrer = intent.getStringExtra("referrer");
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "GP referrer = " + referrer);                
            }
            Map<String, String> params = parseParams(referrer);
            if (!params.isEmpty()) {
            	saveReferrer(referrer, params);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "GP parameters = " + params);
                }
            }
        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warning(TAG, "onHandleIntent()", ex);
            }
        }
    }
    
    protected void saveReferrer(String url, Map<String, String> params) throws Exception {
        // Parse UTM content
        JSONObject utmContent = null;
        String value = params.get("utm_content");
        if (! TextUtils.isEmpty(value)) {
            try {
                utmContent = new JSONObject(value);
            } catch (JSONException ex) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warning(TAG, "saveReferrer()", ex);
                }
            }
        }
        
        // Clear the previous GP referrer if UTM content exists
        // Save GP parameters to config file
    	ConfigStorage cs = new ConfigStorage(this);
    	ConfigFile.Editor editor = ((ConfigFile)cs.getStorage("branding.referrer")).edit();
    	if (utmContent != null) {
    	    editor.clear();
    	}
        editor.putString("campaign_url", url);
        value = params.get("utm_campaign");
        editor.putString("campaign_name", value != null ? value : "");
        value = params.get("utm_source");
        editor.putString("utm_source", value != null ? value : "");        
        value = params.get("utm_medium");
        editor.putString("utm_medium", value != null ? value : "");
        value = params.get("utm_term");
        editor.putString("utm_term", value != null ? value : "");
        editor.commit();
        
        // Load and override config file if UTM content exists
        if (utmContent != null) {
        	JsonStorage js = new JsonStorage(this);
        	// Store Json parameters
        	js.store(utmContent, "branding.referrer", null);
        	js.save();
        }
        
        // Report GP referrer
        reportCampaignIfNeeded(getApplicationContext());
	}

    /**
     * Parses parameter string and returns key/value pairs
     * For example, <code>utm_medium=select&utm_campaign=test</code> will
     * produce <code>{utm_medium=select, utm_campaign=test}</code>
     *
     * @param str Parameter string
     * @return New map that contains all of the key/value pairs
     * @throws Exception
     */
    private static final Map<String, String> parseParams(String str) throws Exception {
        if (TextUtils.isEmpty(str)) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>();
        //
        // Decode the whole string first, then each value
        str = URLDecoder.decode(str, "UTF-8");
        String[] pairs = str.split("&");
        for (String pair : pairs) {
            String[] values = pair.split("=");
            if (values.length == 2) {
                result.put(values[0], URLDecoder.decode(values[1], "UTF-8"));
            }
        }
        return result;
    }

    /**
     * Triggers campaign reporting if the report session is available
     *
     * @param context Caller context.
     */
    public static synchronized void reportCampaignIfNeeded(Context context) {
        ReportSession reportSession = new ReportSessionImpl(context);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "rm.isAvailable() = " + reportSession.isEnabled()
                    + "GP_REFERRER_REPROTED = "
                    + PreferenceManager.getDefaultSharedPreferences(context).getBoolean("referer_reported", false));
        }
        // If the report session is available and campaign has not been
        // reported
        if (reportSession.isEnabled() && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "referer_reported", false)) {
            ConfigFile gpReferrer = (ConfigFile) new ConfigStorage(context)
                    .getStorage("branding.referrer");
            String campaign = gpReferrer.getString("campaign_name", "");
            String source = gpReferrer.getString("utm_source", "");
            String medium = gpReferrer.getString("utm_medium", "");
            String bid = gpReferrer.getString("bid", "");
            String shareOs = gpReferrer.getString("s_os", "");
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "campaign = " + campaign);
                Logger.debug(TAG, "source = " + source);
                Logger.debug(TAG, "medium = " + medium);
                Logger.debug(TAG, "bid = " + bid);
                Logger.debug(TAG, "shareOS = " + shareOs);
            }
            // if campaign exists
            if (!TextUtils.isEmpty(campaign)) {
                ReportFactory.reportCampaign(context, campaign, source, medium);
                // report share channel if needed
                reportShareInstallation(context, bid, shareOs, campaign);

                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                        "referer_reported", true).commit();
                Logger.debug(TAG, "set GP_REFERRER_REPROTED to true");
            }
        }
    }

    /**
     * Reports a share installation event
     *
     * @param context The application context.
     * @param bid     The share BID
     * @param shareOS The platform that was used for sharing
     * @param triger  Trigger of the event
     */
    private static void reportShareInstallation(Context context, String bid, String shareOS, String triger) {
        if (triger.contains("-Share-")) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "promotion_share_installed");
            report.putField("feature", "Promotion");
            report.putField("trigger", triger);
            report.putField("category", "Share");
            report.putField("action", "Installed");
            report.putField("Product_Channel_Branding", bid);
            new ReportSessionImpl(context).send(report);
            if (Logger.isLoggable("REPORT", Log.DEBUG)) {
                Logger.debug("REPORT", "reportEventShareInstallation shareBid = " + bid + " shareOS = "
                        + shareOS + " trigger = " + triger);
            }
        }
    }
}
