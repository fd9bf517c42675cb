/*
 * Removes one network from the legacy lists in WifiSettingsStorage, taking it off the black list
 * by its BSSID or off the white list by its SSID.
 */
package com.zenrivio.wifi.policy;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.wifiprotection.WifiSettingsStorage;

import java.util.HashSet;
import java.util.Set;

/**
 * One network's place on the legacy protection's lists (black list by BSSID, white list by SSID).
 */
public class WifiNetworkPolicy {
    private final Context context;
    private final String ssid;
    private final String bssid;

    public WifiNetworkPolicy(Context context, String ssid, String bssid) {
        this.context = context.getApplicationContext();
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public void deleteBlacklistEntry() {
        remove("blacklist", bssid);
    }

    public void deleteWhitelistEntry() {
        remove("whitelist", ssid);
    }

    private void remove(String list, String value) {
        ContextPrefStorage store = WifiSettingsStorage.get(context);
        // The stored set is copied, so only the copy is changed, and the copy is what gets written
        // back.
        Set<String> set = new HashSet<String>(store.getStringSet(list, new HashSet<String>()));
        // Nothing is written when the value was not in the set, so removing an absent or null
        // entry leaves storage unchanged.
        if (set.remove(value)) {
            store.edit().putStringSet(list, set).commit();
        }
    }
}
