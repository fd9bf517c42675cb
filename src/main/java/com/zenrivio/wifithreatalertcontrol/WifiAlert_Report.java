package com.zenrivio.wifithreatalertcontrol;

import android.content.Context;

import java.util.List;

/**
 * The Wi-Fi alert counts per day, for readers outside the Wi-Fi part. Use {@link #getInstance}.
 */
public class WifiAlert_Report {
    private Context context = null;
    private volatile static WifiAlert_Report instance = null;

    private WifiAlert_Report(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WifiAlert_Report getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiAlert_Report.class) {
                if (instance == null) {
                    instance = new WifiAlert_Report(context);
                }
            }
        }
        return instance;
    }

    public List<WifiAlertSummaryLog> getWifiAlerts() throws Exception {
        return new WifiThreatAlertControl(context).getWifiAlertList();
    }
}
