package com.dramelin.sdk.utils;

import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The device description that the chat page's analytics receive in its URL, with the app's
 * extra data, as URL-encoded JSON.
 */
public final class DeviceInfoAnalytics {
    private DeviceInfoAnalytics() {
    }

    public static String getJson(Map<String, Object> extraData) {
        Map<String, Object> data = new HashMap<>();
        data.put("platform", "android");
        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("model", Build.MODEL);
        if (extraData != null) {
            data.putAll(extraData);
        }
        return Uri.encode(new JSONObject(data).toString());
    }
}
