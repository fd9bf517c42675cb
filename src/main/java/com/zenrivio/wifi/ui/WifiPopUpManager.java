package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * One threat pop-up at a time: the network whose pop-up is open, until it closes.
 */
public class WifiPopUpManager {
    private static WifiPopUpManager instance;
    private final Context context;
    private String shownBssid;

    private WifiPopUpManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WifiPopUpManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WifiPopUpManager(context);
        }
        return instance;
    }

    /** Opens the pop-up for a network unless one is already open for it. */
    synchronized void show(Class<?> popUp, String ssid, String bssid, Bundle extraInfo) {
        if (bssid.equals(shownBssid)) {
            return;
        }
        shownBssid = bssid;
        Intent intent = new Intent(context, popUp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("wifi ssid", ssid).putExtra("wifi bssid", bssid).putExtra("extra_info", extraInfo);
        context.startActivity(intent);
    }

    public synchronized void clear() {
        shownBssid = null;
    }
}
