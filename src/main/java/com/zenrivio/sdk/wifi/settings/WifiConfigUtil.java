/*
 * Reads the Wi-Fi detection settings through WifiStorage, each with a default passed in the
 * getter: the ARP and neighbour spoofing intervals, the switches of the four checks, and the SSL
 * strip check's URL, token, timeout and verdict lifetime. One instance is shared per application.
 */
package com.zenrivio.sdk.wifi.settings;

import android.content.Context;

import com.zenrivio.android.storage.StorageEncryptor;

/**
 * The detection settings of the Wi-Fi SDK; the SSL-strip check server's URL points at this machine unless set.
 */
public class WifiConfigUtil extends WifiStorage {
    public static final String KEY_ARP_INTERVAL = "oas.detection.arp.interval";
    public static final String KEY_NS_INTERVAL = "oas.detection.neighbor.spoofing.interval";
    public static final String KEY_ARP_ENABLED = "oas.detection.arp.enabled";
    public static final String KEY_NS_ENABLED = "oas.detection.neighbor.spoofing.enabled";
    public static final String KEY_SSL_STRIP_ENABLED = "oas.detection.ssl.strip.enabled";
    public static final String KEY_KARMA_ENABLED = "oas.detection.karma.enabled";
    public static final String KEY_SSL_AUTH_URL = "ssl.auth.url";
    public static final String KEY_SSL_AUTH_TOKEN = "ssl.auth.token";
    public static final String KEY_SSL_TIMEOUT = "ssl.strip.detection.timeout";
    public static final String KEY_SSL_TTL = "ssl.strip.detection.ttl";

    /**
     * Shared instance, rebuilt when getInstance sees another application context.
     */
    private static WifiConfigUtil instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;

    private WifiConfigUtil(Context context) {
        super(context, getEncryptor(context));
    }

    public static synchronized WifiConfigUtil getInstance(Context context) {
        // Application contexts are compared by identity, so every component of one app reuses the
        // same instance.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new WifiConfigUtil(context);
        }
        return instance;
    }

    /** The SDK stores no secret: its values are kept as they are. */
    public static StorageEncryptor getEncryptor(Context context) {
        return null;
    }

    public long getOasArpInterval() {
        // positive keeps a stored value above zero and otherwise falls back to 30: 45 stays 45,
        // while 0 or -5 both give 30.
        return positive(getInt(KEY_ARP_INTERVAL, 30), 30);
    }

    public long getOasNeighborSpoofingInterval() {
        return positive(getInt(KEY_NS_INTERVAL, 30), 30);
    }

    private static long positive(int value, int otherwise) {
        return value > 0 ? value : otherwise;
    }

    public boolean isARPDetectionEnabled() {
        // All four checks default to on; WifiScanTaskImpl adds the SSL strip and Karma scanners
        // only while their switches are on.
        return getBoolean(KEY_ARP_ENABLED, true);
    }

    public boolean isNeighborSpoofingDetectionEnabled() {
        return getBoolean(KEY_NS_ENABLED, true);
    }

    public boolean isSSLStripDetectionEnabled() {
        return getBoolean(KEY_SSL_STRIP_ENABLED, true);
    }

    public boolean isKarmaDetectionEnabled() {
        return getBoolean(KEY_KARMA_ENABLED, true);
    }

    public String getWifiSSLAuthURL() {
        return getString(KEY_SSL_AUTH_URL, "https://localhost:8443/wifiauth");
    }

    public String getWifiSSLAuthToken() {
        return getString(KEY_SSL_AUTH_TOKEN, "wifi-auth-check");
    }

    /** Seconds. */
    public int getWifiSSLStripDetectionTimeout() {
        return getInt(KEY_SSL_TIMEOUT, 10);
    }

    /** Hours. */
    public long getSSLStripDetectionTTL() {
        // Stored as an int and widened to long on return.
        return getInt(KEY_SSL_TTL, 24);
    }
}
