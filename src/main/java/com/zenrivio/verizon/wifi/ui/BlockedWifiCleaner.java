/*
 * Deletes every saved Wi-Fi entry whose list type is 1, the blocked list, and leaves all other
 * entries in the database.
 */
package com.zenrivio.verizon.wifi.ui;

import android.content.Context;

import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.WifiNetworkEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the blocked networks (list type 1) from the user's lists; the allowed ones stay.
 */
public class BlockedWifiCleaner {
    private final Context context;

    public BlockedWifiCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        WifiNetworkDatabase database = WifiNetworkDatabase.getInstance(context);
        // Matches are gathered first and deleted in one call after the loop, so the list being
        // iterated is not changed while it is read.
        List<WifiNetworkEntry> blocked = new ArrayList<WifiNetworkEntry>();
        for (WifiNetworkEntry entry : database.getAllNetworks()) {
            if (entry.listType == 1) {
                blocked.add(entry);
            }
        }
        // With no blocked entries the database is not touched.
        if (!blocked.isEmpty()) {
            database.deleteNetworks(blocked);
        }
    }
}
