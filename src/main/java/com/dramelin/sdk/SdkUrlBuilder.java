/*
 * Appends the URL-encoded app key and device analytics JSON to a base URL that matches
 * Patterns.WEB_URL, using & when the URL already has a query and ? otherwise; any other input
 * falls back to a fixed default URL with the raw key and no analytics.
 */
package com.dramelin.sdk;

import android.net.Uri;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dramelin.sdk.utils.DeviceInfoAnalytics;

import java.util.Map;

class SdkUrlBuilder {
    public static String buildUrl(@NonNull String url, String appKey, @Nullable Map<String, Object> extraData) {
        if (Patterns.WEB_URL.matcher(url).matches()) {
            String separator = url.contains("?") ? "&" : "?";
            return url + separator + "appKey=" + Uri.encode(appKey) + "&sdk-analytics-extra-data=" + Uri.encode(DeviceInfoAnalytics.getJson(extraData));
        } else {
            return "https://chat-sdk.example/" + "?appKey=" + appKey;
        }
    }
}
