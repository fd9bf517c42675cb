/*
 * Static helpers for Wi-Fi reporting: network and battery checks, hashing, JSON field setters that
 * swallow errors, IP and MAC formatting and validation, manufacturer lookup, device type detection
 * and risk description. Hashing flows through digest, which sha1, md5 and maskMacAddress build on.
 * The JSON put helpers log failures instead of throwing, so a caller building a report carries on
 * with that key left out. The class holds no state apart from its log tag.
 */
package com.zenrivio.sdk.wifi.report.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.result.MacSpoofingRisk;
import com.zenrivio.sdk.wifi.impl.result.OpenNetworkRisk;
import com.zenrivio.sdk.wifi.impl.result.WepRisk;
import com.zenrivio.sdk.wifi.impl.result.WifiAuthType;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.sdk.wifi.scan.WifiScanner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
    private static String logTag = DataUtils.class.getSimpleName();

    /**
     * Returns true only when a context is given, the connectivity service and active network
     * exist, the active network is of Wi-Fi type and its state is CONNECTED. Any exception thrown
     * along the way is swallowed and yields false.
     */
    public static boolean isWifiConnected(Context context) {
        if (context == null)
            return false;

        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return false;

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return false;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo.State networkState;
                if (activeNetwork == null) {
                    networkState = NetworkInfo.State.DISCONNECTED;
                } else {
                    networkState = activeNetwork.getState();
                }

                if (networkState != null
                        && networkState == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
            }
        } catch (Exception ex) {
        }

        return connected;
    }

    /**
     * Delegates to the WifiScanner singleton, which is obtained with the application context.
     */
    public static boolean isProtectionEnabled(Context context) {
        WifiScanner scanner = WifiScanner.getInstance(context.getApplicationContext());
        return scanner.isProtectionEnabled();
    }

    /**
     * Hashes the default-charset bytes of message and renders the digest as a positive BigInteger
     * in lowercase hex. Leading zero nibbles are dropped, so a digest whose first byte is 0x0A
     * yields a string starting with "a" that is shorter than two characters per byte.
     */
    public static String digest(String message, String algorithm) {
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            //Intentionally left empty
        }
        msgDigest.update(message.getBytes());

        return new BigInteger(1, msgDigest.digest()).toString(16);
    }

    /**
     * @param input:should not be null
     *
     * @return sha1 string
     */
    public static String sha1(String input) {
        return digest(input, "SHA1");
    }

    /**
     * @param input:should not be null
     *
     * @return md5 string
     */
    public static String md5(String input) {
        return digest(input, "MD5");
    }

    /**
     * Both permission checks are made for this process's own pid and uid.
     */
    public static boolean hasLocationPermission(Context context) {
        int fineLocationPermission = context.checkPermission(
                "android.permission.ACCESS_FINE_LOCATION",
                Process.myPid(), Process.myUid());
        int coarseLocationPermission = context.checkPermission(
                "android.permission.ACCESS_COARSE_LOCATION",
                Process.myPid(), Process.myUid());
        // Both permissions must be granted. Fine access alone returns false.
        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED
                && coarseLocationPermission == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null and empty values are both stored as "", so the key is present with an empty string
     * rather than missing.
     */
    public static void putString(JSONObject jsonObject, String key, String value) {
        if (value == null || TextUtils.isEmpty(value)) {
            value = "";
        }

        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.d(logTag, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    /**
     * A failed put is only logged, leaving the object without that key.
     */
    public static void putInt(JSONObject jsonObject, String key, int value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.d(logTag, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    /**
     * JSONObject rejects NaN and infinite doubles with JSONException, which lands in the catch and
     * is only logged.
     */
    public static void putDouble(JSONObject jsonObject, String key, double value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.d(logTag, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    public static void putLong(JSONObject jsonObject, String key, long value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.d(logTag, "Put object:" + key + "/" + value + " to JSONObject failed.");
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isBatteryLow(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing to later ones.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        int currentLevel = -1;
        int scale = -1;
        int level_pct = -1;

        // A charging or full battery is never reported low, whatever its level.
        if (isCharging)
            return false;

        currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // If any extra is missing (-1), the level is unknown and the battery is treated as low.
        if (status != -1 && currentLevel != -1 && scale != -1) {
            // Example: level 45 on scale 200 gives 0.225 * 100 = 22.5, which truncates to 22; that
            // is below 30, so the battery counts as low.
            level_pct = (int) (((float) currentLevel / (float) scale) * 100.0f);
        } else {
            return true;
        }

        if (level_pct < 30) {
            return true;
        }

        return false;
    }

    /**
     * Logs the header, then the text in chunks of 4096 characters.
     */
    public static void logLongText(String text, String tag, String header) {
        if (TextUtils.isEmpty(text)) {
            Logger.d(tag, header);
            Logger.d(tag, "null");
            return;
        }
        // Example: 5000 characters give chunkCount 1, so the loop logs [0,4096) and then
        // [4096,5000), with the last end clamped to the text length.
        int chunkCount = text.length() / 4096;
        Logger.d(tag, header);
        for (int chunk = 0; chunk <= chunkCount; chunk++) {
            int start = chunk * 4096;
            int end = start + 4096;
            if (end > text.length()) {
                end = text.length();
            }
            Logger.d(tag, text.substring(start, end));
        }
    }

    public static String intToIpAddress(int i) {

        // The lowest byte comes first, and the unsigned shift keeps sign bits out when i is
        // negative. Example: 0x0100A8C0 becomes 192.168.0.1.
        return (i & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                ((i >>>= 8) & 0xFF);
    }

    /**
     * Returns the SHA1 of the first portionLength characters of the MAC address.
     */
    public static String maskMacAddress(String macAddress, int portionLength) {
        // Null or empty input is replaced with a fixed zero address, so a hash is still returned.
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "00:00:00:00:00:00";
        }
        // An address shorter than portionLength is hashed whole. Otherwise only the prefix is
        // hashed, for example "AA:BB:CC:DD:EE:FF" with portionLength 8 hashes "AA:BB:CC".
        if (macAddress.length() < portionLength) {
            return sha1(macAddress);
        }
        return sha1(macAddress.substring(0, portionLength));
    }

    public static String lookupManufacturer(String mac){
        List<String> ouiList = WifiUtils.getOuiList();
        if(ouiList==null|| ouiList.size() == 0){
            return null;
        }

        for(String macItem : WifiUtils.getOuiList()){
            // Each entry is split on runs of spaces and must have at least six fields, since index
            // 5 is read. The first field must equal mac exactly, and the fourth field is returned.
            String splitMacs[]=macItem.split("[ ]+");
            String macName = splitMacs[0];
            String corpName = splitMacs[3];
            String isHc=splitMacs[5];

            if(macName.equals(mac)){
                return corpName;
            }

        }

        // Reached when no entry's first field equals mac.
        return null;
    }

    public static String removeRegexMatches(String text,String regex){

        if(TextUtils.isEmpty(text)){
            return "";
        }

        return text.replaceAll(regex,"");
    }

    public static int getDeviceTypeOrdinal(Context context){
        // Returns an enum ordinal, so Phone maps to 1 and Tablet to 2; None (0) is never produced
        // here.
        return isTablet(context)?DeviceType.Tablet.ordinal(): DeviceType.Phone.ordinal();
    }

    private static final boolean isTablet(Context context) {

        PackageManager packageManager = context.getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // Not having FEATURE_TELEPHONY means there is no telephony,
            // so treat it as a tablet.
            return true;
        }

        // It has telephony; now check its screen size.
        Configuration config = context.getResources().getConfiguration();
        // On API 13 and above, a smallest width of at least 600dp decides. Older versions fall
        // back to a screen layout size class of LARGE or above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if(config.smallestScreenWidthDp>=600){
                return true ;
            }
            return false;
        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }

        return false;
    }

    public static enum DeviceType{
        None,
        Phone,
        Tablet
    }

    public static boolean isValidMacAddress(String macAddr){

        // Matches six pairs of hex digits, with each of the first five followed by ':' or '-'.
        // Separators may be mixed, so "aa-BB:cc:DD:ee:FF" matches; null or empty input returns
        // false without being matched.
        Pattern macPattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        boolean isValidMacAddr = false;

        if(!TextUtils.isEmpty(macAddr)){
            isValidMacAddr = macPattern.matcher(macAddr).matches();
        }

        return isValidMacAddr;
    }

    /**
     * Only a MacSpoofingRisk contributes text, giving "{spoofing_mac:" plus the spoofing MAC plus
     * "}". Every other risk type, and null, yields an empty string.
     */
    public static String describeRisk(WifiRisk wifiRisk){
        StringBuilder riskSummary = new StringBuilder();

        boolean addDelimiter = false;

        StringBuilder value;

        // Authentication type risks are built but not added to the summary.
        if (wifiRisk instanceof OpenNetworkRisk) {
            value = new StringBuilder();
            value.append("{").append("authentication type").append(":").append("null");
            value.append("}");
        }else if(wifiRisk instanceof WepRisk){
            value = new StringBuilder();
            value.append("{").append("authentication type").append(":").append(WifiAuthType.WEP.name());
            value.append("}");
        } else if (wifiRisk instanceof MacSpoofingRisk) {
            value = new StringBuilder();
            value.append("{").append("spoofing_mac").append(":").append(((MacSpoofingRisk) wifiRisk).getSpoofingMac());
            value.append("}");
            riskSummary.append(value);
        }

        return riskSummary.toString();
    }
}
