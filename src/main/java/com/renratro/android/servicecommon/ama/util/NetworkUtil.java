package com.renratro.android.servicecommon.ama.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device's connectivity, as the account code tells its states apart.
 */
public enum NetworkUtil
{
    AIRPLANE_MODE, NOT_CONNECTED, WIFI_CONNECTED, THREE_G_CONNECTED, FOUR_G_CONNECTED;

    /** The last signal strength that the Application's phone state listener saw. */
    public static String LAST_KNOWN_SIGNAL_STRENGTH;

    public static NetworkUtil getNetworkConnectivity(Context context)
    {
        if (isAirplaneModeOn(context))
        {
            return AIRPLANE_MODE;
        }
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected())
        {
            return NOT_CONNECTED;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return WIFI_CONNECTED;
        }
        return info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ? FOUR_G_CONNECTED : THREE_G_CONNECTED;
    }

    private static NetworkInfo activeNetwork(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Whether the network now matches the user's backup networks (a connection types name): Wi-Fi
     * always does, mobile data only with all types allowed.
     */
    public static boolean doesNetworkConnectionSatisfyUserPreferences(Context context, String connectionTypes)
    {
        if (isWifiConnected(context))
        {
            return true;
        }
        return com.renratro.android.util.enums.AutoSyncConnectionTypes.getAutoSyncConnectionTypes(connectionTypes)
                == com.renratro.android.util.enums.AutoSyncConnectionTypes.ALL_TYPES && isMobileDataConnected(context);
    }

    public static boolean isAirplaneModeOn(Context context)
    {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isConnected(Context context)
    {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context)
    {
        return getNetworkConnectivity(context) == WIFI_CONNECTED;
    }

    public static boolean isMobileDataConnected(Context context)
    {
        NetworkUtil state = getNetworkConnectivity(context);
        return state == THREE_G_CONNECTED || state == FOUR_G_CONNECTED;
    }

    public static String getWifiMacAddress(Context context)
    {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
    }

    /** The name of the Wi-Fi network joined, as the system reports it; null when none. */
    public static String getWifiSSID(Context context)
    {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
    }

    /** The device can place voice calls (an emergency call button is offered). */
    public static boolean isVoiceCallSupported(android.content.Context context)
    {
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) context
                .getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.isVoiceCapable();
    }
}
