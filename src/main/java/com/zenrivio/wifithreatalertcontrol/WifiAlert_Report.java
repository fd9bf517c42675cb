package com.zenrivio.wifithreatalertcontrol;

import android.content.Context;

import java.util.List;

/**
 * The Wi-Fi alert history by day, as the MDM connection service reads it: the twin of
 * ThreatHistoryReport over {@link WifiThreatAlertControl}.
 */
public class WifiAlert_Report {
    private final Context context;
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

    /**
     * @return one {@link WifiAlertSummaryLog} per stored day, read afresh on each call
     */
    public List<WifiAlertSummaryLog> getWifiAlerts() {
        return new WifiThreatAlertControl(context).getWifiAlertList();
    }
}
