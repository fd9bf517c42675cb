package com.zenrivio.ap.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.cloudscan.mc20.CloudScanManager;

/** The app privacy feature: keeps the subscription it runs under and runs the cloud scan in the background. */
public class APFeatureManager {
    private static APFeatureManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    private APFeatureManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ap_feature", Context.MODE_PRIVATE);
    }

    public static synchronized APFeatureManager getInstance(Context context) {
        if (instance == null) {
            instance = new APFeatureManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setSubscription(int licenseType) {
        prefs.edit().putInt("subscription", licenseType).apply();
    }

    public void start() {
        CloudScanManager.getInstance(context).startBackground();
    }

    /** Drops the feature's data: its settings and the rated app list. */
    public void clearData() {
        prefs.edit().clear().apply();
        AppPrivacySettings.getInstance(context).clear();
        AppListRefresher.getInstance(context).clear();
    }
}
