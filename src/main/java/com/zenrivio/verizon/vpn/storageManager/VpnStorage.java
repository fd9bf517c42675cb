/*
 * Wraps one preference file, "safe_wifi_vpn", through ContextPrefStorage, with getters and setters
 * per key and one instance per application context. Each setter commits its own transaction, so
 * two setters make two separate writes. Trusted and scanned networks are string sets of JSON
 * entries, handed out and stored as copies; counters, byte totals and permissionShownBefore
 * default to 0, and every flag defaults to false except protectUnknownWifiEnabled, which defaults
 * to true.
 */
package com.zenrivio.verizon.vpn.storageManager;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

import java.util.HashSet;
import java.util.Set;

/**
 * The Safe Wi-Fi settings and state ("safe_wifi_vpn"): trusted networks (one ScannedWiFi JSON each),
 * connection flags, counters and the protect-unknown-Wi-Fi toggle (on unless turned off).
 */
public class VpnStorage extends ContextPrefStorage {
    /**
     * The connection count at which the rate-us dialog is due.
     */
    private static final int RATE_US_AFTER_CONNECTS = 3;
    private static VpnStorage instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;

    private VpnStorage(Context context) {
        // Every key lives in this one file; renaming it would leave existing values behind.
        super(context, "safe_wifi_vpn");
    }

    public static synchronized VpnStorage getInstance(Context context) {
        // Comparing by identity with the application context means a new application object builds
        // a fresh instance, while the same one gets the cached instance.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new VpnStorage(context.getApplicationContext());
        }
        return instance;
    }

    public Set<String> getTrustedNetworks() {
        // Returns a new HashSet, so callers may change the result without touching the stored set;
        // a missing key gives an empty set.
        return new HashSet<>(getStringSet("trustedNetworks", new HashSet<String>()));
    }

    public void setTrustedNetworks(Set<String> networks) {
        // The set is copied before it is stored, so later changes to the caller's set do not alter
        // what was written. The whole list is replaced: to add one network, read it, add, and
        // write it back.
        transaction().putStringSet("trustedNetworks", new HashSet<>(networks)).commit();
    }

    /** The networks of the last Wi-Fi scan, one ScannedWiFi JSON each. */
    public Set<String> getScannedWifiList() {
        // A copy, like getTrustedNetworks; empty when never written.
        return new HashSet<>(getStringSet("scannedWifiList", new HashSet<String>()));
    }

    public int getVpnConnectedCount() {
        return getInt("vpnConnectedCount", 0);
    }

    public void setVpnConnectedCount(int count) {
        // Overwrites the count; incrementing means reading getVpnConnectedCount and writing it
        // plus one.
        transaction().putInt("vpnConnectedCount", count).commit();
    }

    /** Once, after the VPN has connected a few times. */
    public boolean shouldShowRateUsDialog() {
        // With RATE_US_AFTER_CONNECTS at 3, a count of 3 gives true and any other count, such as 2
        // or 4, gives false, so it holds for one count only.
        return getVpnConnectedCount() == RATE_US_AFTER_CONNECTS;
    }

    public boolean isVpnConnected() {
        return getBoolean("vpnConnected", false);
    }

    public void setVpnConnected(boolean value) {
        transaction().putBoolean("vpnConnected", value).commit();
    }
    /**
     * A separate key from vpnConnected; neither setter touches the other.
     */
    public boolean wasVpnConnected() {
        return getBoolean("wasVpnConnected", false);
    }

    public void setWasVpnConnected(boolean value) {
        transaction().putBoolean("wasVpnConnected", value).commit();
    }
    public boolean isSubscriptionChanged() {
        return getBoolean("subscriptionChanged", false);
    }

    public void setSubscriptionChanged(boolean value) {
        transaction().putBoolean("subscriptionChanged", value).commit();
    }
    public boolean isProtectUnknownWifiEnabled() {
        // True while the key is absent, so protection of unknown Wi-Fi stays on until it is set to
        // false.
        return getBoolean("protectUnknownWifiEnabled", true);
    }

    public void setProtectUnknownWifiEnabled(boolean value) {
        transaction().putBoolean("protectUnknownWifiEnabled", value).commit();
    }
    public boolean isDontAskAgain() {
        return getBoolean("dontAskAgain", false);
    }

    public void setDontAskAgain(boolean value) {
        transaction().putBoolean("dontAskAgain", value).commit();
    }
    public boolean isVpnConnectedPreviously() {
        return getBoolean("vpnConnectedPreviously", false);
    }

    public void setVpnConnectedPreviously(boolean value) {
        transaction().putBoolean("vpnConnectedPreviously", value).commit();
    }
    public boolean isAppUpgradeSuccess() {
        return getBoolean("appUpgradeSuccess", false);
    }

    public void setAppUpgradeSuccess(boolean value) {
        transaction().putBoolean("appUpgradeSuccess", value).commit();
    }
    public boolean isSubscriptionChangedNeverConnected() {
        return getBoolean("subscriptionChangedNeverConnected", false);
    }

    public void setSubscriptionChangedNeverConnected(boolean value) {
        transaction().putBoolean("subscriptionChangedNeverConnected", value).commit();
    }
    public boolean isPermissionAsked() {
        return getBoolean("permissionAsked", false);
    }

    public void setPermissionAsked(boolean value) {
        transaction().putBoolean("permissionAsked", value).commit();
    }
    public boolean isLocationPermissionAsked() {
        return getBoolean("locationPermissionAsked", false);
    }

    public void setLocationPermissionAsked(boolean value) {
        transaction().putBoolean("locationPermissionAsked", value).commit();
    }
    public boolean isConsolidatedPermissionsShown() {
        return getBoolean("consolidatedPermissionsShown", false);
    }

    public void setConsolidatedPermissionsShown(boolean value) {
        transaction().putBoolean("consolidatedPermissionsShown", value).commit();
    }
    public boolean isWifiScanned() {
        return getBoolean("wifiScanned", false);
    }

    public void setWifiScanned(boolean value) {
        transaction().putBoolean("wifiScanned", value).commit();
    }
    public boolean isVpnAutoStart() {
        return getBoolean("vpnAutoStart", false);
    }

    public void setVpnAutoStart(boolean value) {
        transaction().putBoolean("vpnAutoStart", value).commit();
    }
    public boolean isReconnectPending() {
        return getBoolean("reconnectPending", false);
    }

    public void setReconnectPending(boolean value) {
        transaction().putBoolean("reconnectPending", value).commit();
    }
    public boolean isPermissionResultReceived() {
        return getBoolean("permissionResultReceived", false);
    }

    public void setPermissionResultReceived(boolean value) {
        transaction().putBoolean("permissionResultReceived", value).commit();
    }
    public boolean isAutoConnectPending() {
        return getBoolean("autoConnectPending", false);
    }

    /** Auto-connect is the protect-unknown-Wi-Fi setting under its other name. */
    public void setAutoConnectEnabled(boolean value) {
        // Writes protectUnknownWifiEnabled; there is no separate auto-connect key, so
        // isProtectUnknownWifiEnabled reads what this sets, while autoConnectPending is an
        // unrelated flag.
        setProtectUnknownWifiEnabled(value);
    }

    public void setAutoConnectPending(boolean value) {
        transaction().putBoolean("autoConnectPending", value).commit();
    }
    public boolean isAppUpgraded() {
        return getBoolean("appUpgraded", false);
    }

    public void setAppUpgraded(boolean value) {
        transaction().putBoolean("appUpgraded", value).commit();
    }
    public boolean wasPermissionScreenShown() {
        // The getter's name differs from its key, permissionScreenShown.
        return getBoolean("permissionScreenShown", false);
    }

    public void setPermissionScreenShown(boolean value) {
        transaction().putBoolean("permissionScreenShown", value).commit();
    }
    public long getBytesSent() {
        return getLong("bytesSent", 0);
    }

    public void setBytesSent(long value) {
        // Overwrites the stored total rather than adding to it.
        transaction().putLong("bytesSent", value).commit();
    }
    public long getBytesReceived() {
        return getLong("bytesReceived", 0);
    }

    public void setBytesReceived(long value) {
        transaction().putLong("bytesReceived", value).commit();
    }
    public long getPermissionShownBefore() {
        return getLong("permissionShownBefore", 0);
    }

    public void setPermissionShownBefore(long value) {
        transaction().putLong("permissionShownBefore", value).commit();
    }
    public boolean isLocationPermissionRequested() {
        // A separate key from locationPermissionAsked; the two flags are independent.
        return getBoolean("locationPermissionRequested", false);
    }

    public void setLocationPermissionRequested(boolean value) {
        transaction().putBoolean("locationPermissionRequested", value).commit();
    }
}
