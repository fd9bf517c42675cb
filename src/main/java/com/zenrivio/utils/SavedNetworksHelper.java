/*
 * Builds a one-line summary of the saved Wi-Fi networks, reading a new counter on each call.
 * getInstance makes a new helper every time, and the helper holds only the application context.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;

import com.quavevex.suite.R;
import com.zenrivio.verizon.wifi.ui.SavedNetworksCounter;

/**
 * Words the user's saved networks for the Wi-Fi settings: the allowed count, and the blocked count
 * where blocking is offered (before Android O).
 */
public class SavedNetworksHelper {
    private final Context context;

    private SavedNetworksHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SavedNetworksHelper getInstance(Context context) {
        return new SavedNetworksHelper(context);
    }

    public String getSavedNetworksSummary() {
        SavedNetworksCounter counter = new SavedNetworksCounter(context);
        int allowed = counter.getWhitelistCount();
        // The singular title is used only for exactly one network, so 0 or 2 take the plural; the
        // count goes in as the format argument.
        String summary = context.getString(allowed == 1 ? R.string.allowed_network_tab_title
                : R.string.allowed_networks_tab_title, allowed);
        // From Android O on, the blocked part is left out, and the summary is the allowed text
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int blocked = counter.getBlacklistCount();
            summary += ", " + context.getString(blocked == 1 ? R.string.blocked_network_tab_title
                    : R.string.blocked_networks_tab_title, blocked);
        }
        return summary;
    }
}
