package com.zenrivio.wifiprotection;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Singleton front end over WiFiSettings and the system WifiManager. Apart from
 * verifyWifiConnection, every method delegates to settings.
 */
public class WiFiManager {

	/**
	 * A broadcast action string that indicates that a spoofing attack has been
	 * detected in the network
	 */
	public static final String SPOOFING_DETECTED = "com.zenrivio.wifi_protection.spoofing_detected";

	/**
	 * Additional Constant to represent a BSSID in a Broadcast
	 */
	public static final String BSSID = "bssid";

	/**
	 * Additional Constant to represent an SSID in a Broadcast
	 */
	public static final String SSID = "ssid";

	/**
	 * Additional Constant for the blacklist extra data in a Broadcast
	 */
	public static final String EXTRA_DATA_BLACKLIST = "extradatablacklist";

	private WiFiSettings settings;
	private WifiManager wifiManager;
	private static WiFiManager instance;

	private WiFiManager(Context context) {
		settings = new WiFiSettings(context);
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

	}

	/**
	 * Returns a singleton instance of this class
	 * 
	 * @param context
	 * @return WiFiManager
	 */
	public static synchronized WiFiManager getInstance(Context context) {
		// The Context is used only on the first call. Later calls return the existing instance and
		// ignore the context they pass.
		if (null == instance) {
			instance = new WiFiManager(context);
		}
		return instance;

	}

	/**
	 * Add a wifi to black listed
	 * 
	 * @param bssid
	 */
	public void addWifiToBlackList(String bssid) {
		settings.addToBlackList(bssid);
	}

	/**
	 * Add a wifi to white listed
	 * 
	 * @param bssid
	 */
	public void addWifiToWhiteList(String bssid) {
		settings.addToWhiteList(bssid);
	}

	/**
	 * Clear black listed wifi.
	 */
	public void clearAllBlackListWifi() {
		settings.clearBlackList();
	}

	/**
	 * Clear white listed wifi.
	 */
	public void clearAllWhiteListWifi() {
		settings.clearWhiteList();
	}

	/**
	 * Clear all wifi
	 */
	public void clearAllWifiList() {
		settings.clearAllLists();
	}

	/**
	 * Disconnect the current wifi
	 */
	public void disconnectCurrentWifi() {
		settings.disconnectCurrentWifi();
	}

	/**
	 * Duration the ARP Scan process should last, before it reports the network
	 * cant be trusted
	 * 
	 * @return the scan duration
	 */

	public long getARPScanDuration() {
		return settings.getARPScanDuration();
	}

	/**
	 * Returns list of black listed wifi by the user.
	 * 
	 * @return List<String> of BSSID
	 */
	public List<String> getBlackListedWifiNetworks() {
		return settings.getBlackList();
	}

	/**
	 * Returns the BSSID of the currently connected Wi-Fi access point
	 * 
	 * @return String
	 */
	public String getCurrentBSSID() {
		return settings.getCurrentBSSID();
	}

	/**
	 * Returns the ID of the currently connected Wi-Fi access point
	 * 
	 * @return the SSID, in the form of a String
	 */
	public String getCurrentSSID() {
		return settings.getCurrentSSID();
	}

	/**
	 * Returns list of white listed wifi by the user.
	 * 
	 * @return List<String>
	 */
	public List<String> getWhiteListedWifiNetworks() {
		return settings.getWhiteList();
	}

	/**
	 * Returns whether AllowSpoofingHandling is enabled in settings or not
	 * 
	 * @return <code>true</code> to enable wifi spoofing handling, and
	 *         <code>false</code> to disable.
	 */
	public boolean isAllowSpoofingHandling() {
		return settings.isAllowSpoofingHandling();
	}

	/**
	 * Returns whether wifi protection is enabled or not.
	 * 
	 * @return <code>true</code> to enable wifi protection functionality, and
	 *         <code>false</code> to disable.
	 * 
	 */
	public boolean isWiFiProtectionEnabled() {
		return settings.isWiFiProtectionEnabled();
	}

	/**
	 * Returns whether wifi spoofing is enabled in settings or not
	 * 
	 * @return <code>true</code> to enable wifi spoofing, and <code>false</code>
	 *         to disable.
	 */
	public boolean isWiFiSpoofingEnabled() {
		return settings.isWiFiSpoofingEnabled();
	}

	/**
	 * Set the duration between last when ARP Scan packet is received and when
	 * the connection should be disconnected
	 * 
	 * @param duration
	 *            the scan duration
	 */
	public void setARPScanDuration(long duration) {
		settings.setARPScanDuration(duration);
	}

	/**
	 * Set to true to enable wifi spoofing handling
	 * 
	 * @param enable
	 */
	public void setAllowSpoofHandling(boolean enable) {
		settings.setAllowSpoofHandling(enable);
	}

	/**
	 * Enable or disable wifi protection
	 * 
	 * @param enable
	 */
	public void setWiFiProtectionEnable(boolean enable) {
		settings.setWiFiProtectionEnable(enable);
	}

	/**
	 * Enable/disable wifi spoofing
	 * 
	 * @param enable
	 *            set true to enable wifi spoofing
	 */
	public void setWiFiSpoofingEnable(boolean enable) {
		settings.setWiFiSpoofingEnable(enable);
	}

	/**
	 * Handles a connectivity change broadcast and verifies the wifi network
	 * against the black and white lists
	 * 
	 * @param intent
	 *            the intent in which this notification has arrived
	 * @param onWifiConnectListener
	 *            the listener to notify, may be null
	 */
	public void verifyWifiConnection(Intent intent,
			OnWifiConnectedListener onWifiConnectListener) {

		// The intent must carry an action. Any action other than CONNECTIVITY_ACTION is ignored.
		String action = intent.getAction();
		if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}
		// A broadcast without this extra counts as connected, because the default is false.
		boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		// BSSID and SSID are captured before branching, so the callbacks still report the network
		// in the blacklist branch, which disconnects it.
		String bssid = settings.getCurrentBSSID();
		String ssid = settings.getCurrentSSID();

		// Order matters: loss of connectivity is checked first, and the blacklist takes priority
		// over the whitelist. The blacklist is matched by BSSID and the whitelist by SSID.
		if (noConnectivity) {
			settings.onWifiDisconnected();
			MonitorNetwork.stopMonitoring();
			if (null != onWifiConnectListener) {
				onWifiConnectListener.onNoConnectivity();
			}
		} else if (settings.isBlackListed(bssid)) {

			// Settings are told about the disconnect before the system disconnect and removal run.
			settings.onWifiDisconnected();
			ARPUtils.disconnectWiFi(wifiManager);

			if (null != onWifiConnectListener) {
				onWifiConnectListener.onConnectedToBlackListedWifi(bssid, ssid);
			}
		} else if (settings.isWhiteListed(ssid)) {
			// A whitelisted network is never classified as open or secured.
			settings.onWifiConnected();
			if (null != onWifiConnectListener) {
				onWifiConnectListener.onConnectedToWhiteListedWifi(bssid, ssid);
			}
		} else {
			settings.onWifiConnected();
			if (settings.isCurrentWifiOpen()) {

				if (null != onWifiConnectListener) {
					onWifiConnectListener.onConnectedToNewOpenWifi(bssid, ssid);
				}
			} else {
				if (null != onWifiConnectListener) {
					onWifiConnectListener.onConnectedToSecuredWifi(bssid, ssid);
				}
			}

		}
	}
}
