/*
 * Static helpers that read the connected Wi-Fi name, the mobile network's country and operator,
 * the location permission and switch, and format times. Each call asks the system services afresh
 * and keeps no state.
 */
package com.zenrivio.verizon.vpn.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The network the device is on and where it is.
 */
public final class LocationUtils {
    /**
     * The platform's placeholder SSID when the name can't be read; treated as no network.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private LocationUtils() {
    }

    /** The connected Wi-Fi's name without quotes; "" when there is none. */
    public static String getSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Either a missing WifiManager or missing connection info ends up as a null SSID, which is
        // returned as "".
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (TextUtils.isEmpty(ssid) || UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The platform quotes UTF-8 names, so "\"HomeNet\"" becomes HomeNet; names without quotes
        // are returned as they come. The length check keeps a lone quote character, which both
        // starts and ends with a quote, from being cut.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Same result as getSsid; getCurrentSsid below is too.
     */
    public static String getWifiSsid(Context context) {
        return getSsid(context);
    }

    public static String getCurrentSsid(Context context) {
        return getSsid(context);
    }

    /** The country the VPN connects in: the mobile network's, else the device locale's; null for the closest server. */
    public static String getVpnLocation(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // For example "us" from the mobile network gives "US"; with no SIM network the locale's
        // country is used, and when both are empty the result is null.
        String iso = tm == null ? null : tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(iso) ? null : iso.toUpperCase(Locale.US);
    }

    public static String getMobileNetworkName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // "" only when there is no telephony service; otherwise whatever the operator name is,
        // possibly empty.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static boolean hasLocationPermission(Context context) {
        // Only fine location counts; a coarse-only grant returns false.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    public static String formatTime(long time, String pattern) {
        // A new formatter per call, in the default locale and time zone; an invalid pattern throws
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
