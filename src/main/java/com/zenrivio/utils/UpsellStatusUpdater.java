package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.web.BackendConnection;

import org.json.JSONObject;

/**
 * Reports the user's answer to an upsell (its status code) to the carrier backend
 * ("upsellstatus"), in the background; once it is taken the catalog action counts as reported.
 */
public class UpsellStatusUpdater {
    private static final String TAG = UpsellStatusUpdater.class.getSimpleName();
    private final Context context;

    public UpsellStatusUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public void update(final String status) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = BackendConnection.post(context, "upsellstatus", new JSONObject()
                            .put("mdn", VerizonSettings.getInstance(context).getMdn())
                            .put("status", status));
                    if (answer.optInt("code", -1) == 0) {
                        VerizonSettings.getInstance(context).setCatalogActionReported(true);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Upsell status not sent: " + e);
                }
            }
        });
    }
}
