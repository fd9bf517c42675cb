/*
 * Static helpers for Wi-Fi status, permission checks and address lookups on Android. Connection
 * checks read WifiManager and ConnectivityManager. MAC lookups first load raw lines, either from
 * the kernel ARP file or from the output of the `ip neighbor` command. A matching find method then
 * picks the MAC column for that line format. The two permission checks store their answers in
 * static enum fields, so once a check has run, later calls return the stored answer without asking
 * the system again. Several helpers catch exceptions and fall back to an empty string, false, null
 * or an empty AccessPoint instead of throwing.
 */
package com.zenrivio.sdk.wifi.impl.Utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.content.WifiNetwork;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class WifiUtils {
    /**
     * Custom broadcast action that WifiSecurityScanImpl adds to its real-time receiver filter on
     * Android O and later.
     */
    public static final String ACTION_LOCATION_PERMISSION_GRANTED = "com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED";

    // arp table maintained by the system
    private static String arpTablePath = "/proc/net/arp";

    //          Check permission:android.permission.ACCESS_WIFI_STATE              //
    private enum PermissionGranted {
        /**
         * None means the check has not run yet; Granted and NoPermission are stored outcomes that
         * are never reset back to None.
         */
        None, Granted, NoPermission;
    }

    /**
     * Cache for isPermissionGranted, which requires both ACCESS_WIFI_STATE and
     * ACCESS_NETWORK_STATE to be granted.
     */
    private static PermissionGranted accessPermissionState = PermissionGranted.None;

    //          Check permission:android.permission.CHANGE_WIFI_STATE              //
    private static PermissionGranted changePermissionState = PermissionGranted.None;


    /**
     * Formats bytes as uppercase hex pairs joined by colons, so n bytes give 3n-1 characters; an
     * empty array gives an empty string.
     */
    private static String bytesToMacString(byte[] bytes) {
        StringBuilder sMac = new StringBuilder(bytes.length * 2);
        String sTemp = "";
        int iLen = 0;

        for (int i = 0; i < bytes.length; i++) {
            // A negative byte is sign-extended to an int, so -128 becomes "ffffff80" and is cut to
            // its last two characters, "80"; the byte 5 becomes "5" and is padded to "05".
            sTemp = Integer.toHexString((int) bytes[i]);
            //if the length of sTemp is less than 2, add "0"
            iLen = sTemp.length();
            if (iLen == 1)
                sTemp = "0" + sTemp;
            //if the length of sTemp is large than 2, only get the two lower characters.
            else if (iLen > 2)
                sTemp = sTemp.substring(iLen - 2, iLen);

            sMac.append(sTemp.toUpperCase());
            if (i < (bytes.length - 1))
                sMac.append(':');
        }

        return sMac.toString();
    }

    /* Close the input stream */
    private static void closeQuietly(BufferedReader in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Skips the header line, which is the only line of /proc/net/arp that starts with "IP". If an
     * IOException occurs part-way through, the lines read so far are still returned.
     */
    private static List<String> readArpLines(BufferedReader in) {
        List<String> lines = new ArrayList<String>();

        try {
            String line = null;
            // Skip header line
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("IP")) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
        }
        return lines;
    }

    private static String findNeighborMac(String ip, List<String> lines) {
        String macAddress = "";
        if (lines == null)
            return macAddress;

        for (String line : lines) {
            // Splits on runs of spaces. An `ip neighbor` line such as "<ip> dev wlan0 lladdr <mac>
            // nud stale" yields seven tokens, so the MAC is at index 4.
            String[] ports = line.split("[ ]+");

            // Lines with fewer than six tokens are skipped, which also keeps the index 4 lookup in
            // range.
            if (ports.length < 6)
                continue;
            String ipAddr = ports[0];
            String mac = ports[4];

            // All-zero and all-FF MAC values never count as a match; the first line whose IP
            // equals the argument wins.
            if (!mac.equalsIgnoreCase("00:00:00:00:00:00") && !mac.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
                if (ip.equals(ipAddr)) {
                    macAddress = mac;
                    break;
                }
            }
        }

        return macAddress;
    }

    private static String findArpMac(String ip, List<String> lines) {
        String macAddress = "";
        if (lines == null)
            return macAddress;

        for (String line : lines) {
            // A /proc/net/arp row has six columns (IP, HW type, flags, HW address, mask, device),
            // so the MAC is at index 3.
            String[] ports = line.split("[ ]+");

            if (ports.length < 6)
                continue;
            String ipAddr = ports[0];
            String mac = ports[3];

            if (!mac.equalsIgnoreCase("00:00:00:00:00:00") && !mac.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
                if (ip.equals(ipAddr)) {
                    macAddress = mac;
                    break;
                }
            }
        }

        return macAddress;
    }

    /**
     * Runs the command and collects its standard output line by line until EOF. Returns null if
     * starting the process or reading its output throws.
     */
    public static String[] execute(String command) {
        String[] result = null;
        Process process = null;
        BufferedReader reader = null;

        try {
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            List<String> lines = new LinkedList<String>();
            String line = "";
            do {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                lines.add(line);
            } while (true);

            result = lines.toArray(new String[lines.size()]);
        } catch (Exception ex) {
        } finally {
            closeQuietly(reader);
            // Destroying the process in finally releases it even when reading its output failed.
            if (process != null)
                process.destroy();
        }
        return (result);
    }

    /**
     * Get current AP information.
     *
     * @param context,context source.
     * @return Current AccessPoint.
     */
    public static AccessPoint getCurrentAccessPoint(Context context) {
        String ssid = "";
        String bssid = "";

        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();

            // If there is no active network, getActiveNetworkInfo returns null; the resulting
            // exception is caught and the method returns the empty AccessPoint.
            if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                ssid = wifiInfo.getSSID();
                bssid = wifiInfo.getBSSID();
            }
            // An AccessPoint is returned only when both SSID and BSSID are non-empty; otherwise
            // the result is AccessPoint("", "").
            if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(bssid))
                return new AccessPoint(ssid, bssid);
        } catch (Exception ex) {

        }
        return new AccessPoint("", "");
    }


    /**
     * Hashes the certificate's encoded bytes with the named MessageDigest algorithm; "SHA-256"
     * gives 32 bytes, rendered as 95 colon-separated hex characters. An unknown algorithm name
     * throws.
     */
    public static String getFingerPrint(X509Certificate cert, String algName) throws Exception {
        byte[] encoded = cert.getEncoded();
        MessageDigest digest = MessageDigest.getInstance(algName);
        byte[] hash = digest.digest(encoded);
        return bytesToMacString(hash);
    }

    /**
     * Get the associated MAC address with the specified IP from arp table.
     *
     * @param ip The ip.
     * @return The associated MAC address.
     */
    public static String getMacFromArp(String ip) {
        // The table is read before the ip check. If reading the file failed, lines is null and
        // findArpMac returns "".
        List<String> lines = readArpTable();

        if (TextUtils.isEmpty(ip))
            return "";

        return findArpMac(ip, lines);
    }

    /**
     * Get the associated MAC address with the specified neighbor IP from neighbor table.
     *
     * @param ip The ip.
     * @return The associated MAC address.
     */
    public static String getMacFromNeighborIP(String ip) {
        List<String> lines = readNeighborTable();

        if (TextUtils.isEmpty(ip))
            return "";

        return findNeighborMac(ip, lines);
    }


    /**
     * Returns the first network that ConnectivityManager reports as a connected Wi-Fi network, or
     * null if there is none or the service is unavailable.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Network getWiFiNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network[] networks = cm.getAllNetworks();
        if (networks == null) {
            return null;
        }
        for (Network network : networks) {
            if (network == null) {
                continue;
            }
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo == null) {
                continue;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected()) {
                return network;
            }
        }
        return null;
    }

    public static String ipIntToString(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >>>= 8) & 0xFF) + "." +
                ((ip >>>= 8) & 0xFF) + "." +
                ((ip >>>= 8) & 0xFF);
    }

    /**
     * Is permission granted? The result is checked once and cached.
     *
     * @param context
     * @return A Boolean value if permission granted.
     */
    public static boolean isChangeWifiStatePermissionGranted(Context context) {
        if (changePermissionState == PermissionGranted.Granted)
            return true;
        else if (changePermissionState == PermissionGranted.NoPermission)
            return false;

        // Checks the permission for this process's pid and uid; the outcome is stored before
        // returning, so a denial also stays cached.
        boolean granted = (PackageManager.PERMISSION_GRANTED == context.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, android.os.Process.myPid(), android.os.Process.myUid()));

        changePermissionState = granted ? PermissionGranted.Granted : PermissionGranted.NoPermission;

        Tracer.d("WifiUtils", "permission granted ? " + granted);

        return granted;
    }

    /**
     * Checking whether it is connected the access point
     *
     * @param context,context source.
     * @return True if connected.
     */
    public static boolean isConnectedAP(Context context, AccessPoint ap) {
        boolean connected = false;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null && ap != null) {
                String bssid = wifiInfo.getBSSID();

                // The match uses only the BSSID, so an AccessPoint with an empty BSSID never
                // counts as connected.
                if (!TextUtils.isEmpty(ap.getBSSID()))
                    connected = ap.getBSSID().equals(bssid);
            }
        } catch (Exception ex) {

        }

        return connected;
    }

    /**
     * Checking whether it is connected the network.
     *
     * @param context
     * @param wifiNetwork
     * @return True if connected.
     */
    public static boolean isConnectedNetwork(Context context, WifiNetwork wifiNetwork) {
        boolean connected = false;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null && wifiNetwork != null) {
                // WifiInfo may report the SSID wrapped in double quotes, so "Home" matches either
                // Home or "Home".
                connected = wifiNetwork.getSSID().equals(wifiInfo.getSSID())
                        || ("\"" + wifiNetwork.getSSID() + "\"").equals(wifiInfo.getSSID());
            }
        } catch (Exception ex) {

        }
        return connected;
    }

    /**
     * Is permission granted? The result is checked once and cached.
     *
     * @param context
     * @return A Boolean value if permission granted.
     */
    public static boolean isPermissionGranted(Context context) {

        if (accessPermissionState == PermissionGranted.Granted)
            return true;
        else if (accessPermissionState == PermissionGranted.NoPermission)
            return false;

        // Both permissions must be granted, and the second check runs only if the first passes.
        boolean granted = (PackageManager.PERMISSION_GRANTED == context.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, android.os.Process.myPid(), android.os.Process.myUid())) &&
                (PackageManager.PERMISSION_GRANTED == context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid()));

        accessPermissionState = granted ? PermissionGranted.Granted : PermissionGranted.NoPermission;

        Tracer.d("WifiUtils", "permission granted ? " + granted);

        return granted;
    }

    public static boolean isValidAccessPoint(AccessPoint ap) {
        //Hot spot SSID or BSSID is empty
        if(TextUtils.isEmpty(ap.getSSID())||TextUtils.isEmpty(ap.getBSSID()))
            return false;

        // The access point must not be null. Besides rejecting an empty SSID or BSSID, this also
        // rejects the one fixed BSSID value shown here.
        return !"02:00:00:00:00:00".equals(ap.getBSSID());
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        if (info != null &&
                info.getType() == ConnectivityManager.TYPE_WIFI &&
                info.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Open url's connection over the connected WiFi network
     *
     * @param url
     * @return urlconnection
     * @throws Exception
     */
    public static URLConnection openWiFiConnection(Context context, String url) throws Exception {
        URL requestUrl = new URL(url);
        // From Lollipop on, the connection is opened through the connected Wi-Fi Network object;
        // older versions go through NetworkManagerDelegate instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getWiFiNetwork(context).openConnection(requestUrl);
        } else {
            return new NetworkManagerDelegate(context).openConnection(url);
        }
    }

    /**
     * Returns null when the file cannot be opened or read, whereas readNeighborTable returns an
     * empty list on failure; findArpMac accepts null.
     */
    public static List<String> readArpTable() {
        List<String> lines = null;

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(new File(arpTablePath)));
            lines = readArpLines(in);
        } catch (Exception ex) {
        } finally {
            closeQuietly(in);
        }
        return lines;
    }

    /**
     * Reads the output of "ip neighbor", one entry per line, e.g.
     * &lt;ip&gt; dev wlan0 lladdr &lt;mac&gt; nud stale
     */
    public static List<String> readNeighborTable() {
        ArrayList<String> lines = new ArrayList<String>();
        Process process = null;
        Scanner scaner = null;
        try {
            process = Runtime.getRuntime().exec("ip neighbor");
            // Splits the command output on newlines; an IOException leaves the list empty or
            // partly filled.
            scaner = new Scanner(process.getInputStream()).useDelimiter("\\n");

            while (scaner.hasNext()) {
                lines.add(scaner.next());
            }
        } catch (IOException ex) {
        } finally {
            if (scaner != null)
                scaner.close();
            if (process != null)
                process.destroy();
        }
        return lines;
    }
}
