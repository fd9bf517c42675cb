package com.zenrivio.wifiprotection;

/**
 * Receives the result of WiFiManager.verifyWifiConnection. At most one callback fires per
 * connectivity broadcast. The blacklisted callback fires only after the network has already been
 * disconnected.
 */
public interface OnWifiConnectedListener {

	/**
	 * 
	 * Callback method to receive the data when a new open wifi is found
	 * 
	 * @param bssid
	 * @param ssid
	 */
	void onConnectedToNewOpenWifi(String bssid, String ssid);

	/**
	 * 
	 * Callback method to receive the data when a secured wifi is found
	 * 
	 * @param bssid
	 * @param ssid
	 */
	void onConnectedToSecuredWifi(String bssid, String ssid);

	/**
	 * 
	 * Callback method to receive the data when a wifi off the blacklisted
	 * 
	 * @param bssid
	 * @param ssid
	 */
	void onConnectedToBlackListedWifi(String bssid, String ssid);

	/**
	 * 
	 * Callback method called when connectivity is not present
	 */
	void onNoConnectivity();

	/**
	 * 
	 * Callback method to receive the data when a wifi off the whitelisted
	 * 
	 * @param bssid
	 * @param ssid
	 */
	void onConnectedToWhiteListedWifi(String bssid, String ssid);
}
