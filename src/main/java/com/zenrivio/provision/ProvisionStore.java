package com.zenrivio.provision;

import android.content.Context;

/**
 * What the device was provisioned with (provisioning id, encrypted product key), in the
 * "provision" preferences.
 */
public class ProvisionStore {

    public static String getString(Context context, String key) {
        return context.getSharedPreferences("provision", Context.MODE_PRIVATE).getString(key, "");
    }
}
