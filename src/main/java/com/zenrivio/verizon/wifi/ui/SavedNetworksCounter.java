/*
 * Counts saved Wi-Fi entries in the database: all of them, or those of one list type, where 2 is
 * the allowed list and 1 the blocked list.
 */
package com.zenrivio.verizon.wifi.ui;

import android.content.Context;

import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.WifiNetworkEntry;

/**
 * Counts the networks on the user's lists.
 */
public class SavedNetworksCounter {
    private final Context context;

    public SavedNetworksCounter(Context context) {
        this.context = context;
    }

    public int getWhitelistCount() {
        return count(2);
    }

    public int getBlacklistCount() {
        return count(1);
    }

    /**
     * Counts every entry whatever its list type.
     */
    public int getSavedCount() {
        return WifiNetworkDatabase.getInstance(context).getAllNetworks().size();
    }

    /**
     * Reads all networks from the database on each call and counts those whose listType matches
     * exactly.
     */
    private int count(int listType) {
        int count = 0;
        for (WifiNetworkEntry entry : WifiNetworkDatabase.getInstance(context).getAllNetworks()) {
            if (entry.listType == listType) {
                count++;
            }
        }
        return count;
    }
}
