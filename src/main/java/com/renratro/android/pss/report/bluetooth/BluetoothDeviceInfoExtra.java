/*
 * Extends the base device info with a device type, a pairing variant and connection,
 * disconnection, pair and unpair times. BluetoothReport fills these from stored records.
 */
package com.renratro.android.pss.report.bluetooth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BluetoothDeviceInfoExtra extends BaseBluetoothDeviceInfo {

	/**
	 * This is a non-static inner class, so it must be created through an outer instance, as in
	 * btDeviceInfo.new ConnectionTimes().
	 */
	class ConnectionTimes implements Serializable {

		@SerializedName("Conn")
		public List<String> connTimes;

		@SerializedName("Disconn")
		public List<String> disconnTimes;

		@SerializedName("Pair")
		public List<String> pairTimes;

		@SerializedName("UnPair")
		public List<String> unPairTimes;
	}

	@SerializedName("DvcTyp")
	public int deviceType;

	@SerializedName("PinReq")
	public int pinRequest;

	@SerializedName("Times")
	public ConnectionTimes times;
}
