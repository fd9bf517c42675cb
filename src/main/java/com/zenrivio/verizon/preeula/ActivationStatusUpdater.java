package com.zenrivio.verizon.preeula;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Tells the carrier backend (the host of the SERVER_LOGIN_URL setting) the app's activation status
 * for the phone number, through its pre-EULA notification check.
 */
public class ActivationStatusUpdater {

    private final Context context;

    public ActivationStatusUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public void updateActivationStatus(boolean activated) {
        JsonObject body = new JsonObject();
        body.addProperty("mdn", MdnResolver.getMdn(context));
        body.addProperty("isActivated", activated);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        try {
            String base = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
            ISPCAPIServices service = new Retrofit.Builder().baseUrl(base.endsWith("/") ? base : base + "/")
                    .addConverterFactory(GsonConverterFactory.create()).build().create(ISPCAPIServices.class);
            Response<PreEulaResponse> response = service.checkVerizonSubscriptionStatus(headers, body).execute();
            Logger.log("VZProtect", "Pre-EULA check answered " + response.code()
                    + (response.body() != null ? " " + response.body().code : ""));
        } catch (Exception e) {
            Logger.log("VZProtect", "Pre-EULA check failed", e);
        }
    }
}
