/*
 * Holds the last known network type and Wi-Fi name in one process-wide instance, which getInstance
 * creates on its first call. updateState is the only writer. It keeps the SSID only for
 * TYPE_WIFI_CONNECTED and resets it to an empty string for every other type.
 */
package com.zenrivio.verizon.vpn.services;

public class ConnectionState {
    private String ssid = "";

    private static ConnectionState instance;

    /**
     * Starts as TYPE_DISCONNECTED until the first updateState call.
     */
    private ConnectionType connectionType = ConnectionType.TYPE_DISCONNECTED;

    private ConnectionState() {
        ssid = "";
    }

    public static ConnectionState getInstance() {
        if (instance == null) {
            instance = new ConnectionState();
        }
        return instance;
    }

    public void updateState(ConnectionType cType, String ssidName) {
        connectionType = cType;
        if (cType == ConnectionType.TYPE_WIFI_CONNECTED) {
            ssid = ssidName;
        } else {
            ssid = "";
        }
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getSsid() {
        return ssid;
    }

    public enum ConnectionType {
        TYPE_WIFI_CONNECTED(1),
        TYPE_MOBILE_CONNECTED(2),
        TYPE_DISCONNECTED(3);

        private final int connType;

        ConnectionType(int val) {
            connType = val;
        }

        /**
         * Returns the numeric code given to each type: 1 for Wi-Fi, 2 for mobile, 3 for
         * disconnected.
         */
        public int getValue() {
            return connType;
        }
    }
}
