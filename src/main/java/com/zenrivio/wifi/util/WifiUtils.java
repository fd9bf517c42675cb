package com.zenrivio.wifi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenrivio.wifi.config.WifiConfigValues;
import com.zenrivio.wifisecurity.resources.R;

/**
 * Wi-Fi helpers of the protection screens.
 */
public final class WifiUtils {
    private WifiUtils() {
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The SSID without the quotes the system puts around it. */
    public static String buildDescription(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The SSID as the pop-ups show it. */
    public static String formatSsid(String ssid) {
        return buildDescription(ssid);
    }

    /** When the promotion pop-up for this network was last closed, in epoch seconds; 0 if never. */
    public static int getLastPromoteTime(Context context, String bssid) {
        return WifiConfigValues.getInt(context, "CloseOpenWifiPromo:" + bssid, 0);
    }

    public static void setLastPromoteTime(Context context, String bssid, int time) {
        WifiConfigValues.getInstance(context).edit().putInt("CloseOpenWifiPromo:" + bssid, time).apply();
    }

    public static boolean isConnectedTo(Context context, String ssid) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        return info != null && info.getBSSID() != null && ssid != null
                && buildDescription(ssid).equals(buildDescription(info.getSSID()));
    }

    public static String getAttackRecommendation(Context context) {
        return context.getString(R.string.wifi_attack_suggestion);
    }

    /** Whether location is on (Wi-Fi scan results need it). */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    public static void disconnect(Context context) {
        wifiManager(context).disconnect();
    }

    /** Sharing is offered when a share threshold is configured. */
    public static boolean isWifiShareSupported(Context context) {
        return WifiConfigValues.getInt(context, "wifi_share_threshold", 1) > 0;
    }

    /** The promoted app is offered only where the configuration turns the promotion on. */
    public static boolean isPromotionSupported(Context context) {
        return WifiConfigValues.getInt(context, "msc_promotion", 0) == 1;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
