/*
 * Builds the Bluetooth report, sent under the listener path "android-bluetooth" with the key
 * "bluetooth". Its helpers turn stored device records and discovery states into the serializable
 * forms. Each timestamp, stored as epoch seconds inside a JSON array, is expanded into a UTC date
 * string.
 */
package com.renratro.android.pss.report.bluetooth;

import com.renratro.psscore.datacollection.SharedEntity;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BluetoothReport extends SharedEntity {
	
	private static final long serialVersionUID = -5204710605665785257L;
	
	@Override
	public String getListenerUrlPath() {
		return "android-bluetooth";
	}
	
	public BluetoothSettingsExtra BluetoothSettings;
	public List<BluetoothDeviceInfo> Devices;
	public List<BluetoothDeviceInfoExtra> BTD;
	
	@Override
	public String getKey() {
		return "bluetooth";
	}
	
	/**
	 * Returns null for a null record. Otherwise it returns a new device entry and leaves BTD
	 * unchanged, so the caller decides where the entry goes.
	 */
	public BluetoothDeviceInfoExtra addBlueToothDeviceInfo(BluetoothDeviceStore.DeviceRecord deviceRecord) {
		BluetoothDeviceInfoExtra btDeviceInfo = null;
		if (deviceRecord != null) {
			btDeviceInfo = new BluetoothDeviceInfoExtra();
			btDeviceInfo.id = deviceRecord.address;
			btDeviceInfo.name = deviceRecord.name;			
			/*
			 * A device type value of -1 means that the device type was
			 * not gathered, so the field is left unset in that case.
			 */
			if (deviceRecord.deviceType != -1) {
				btDeviceInfo.deviceType = deviceRecord.deviceType;
			}
			btDeviceInfo.deviceCategory = deviceRecord.majorDeviceClass;
			btDeviceInfo.deviceSubCategory = deviceRecord.deviceClass;
			// A variant of -1 leaves pinRequest at its default of 0.
			if (deviceRecord.pairingVariant != -1) {
				btDeviceInfo.pinRequest = deviceRecord.pairingVariant;
			}
			// times is always non-null on return. Each of its lists stays null when the matching
			// stored string is null or empty.
			if (btDeviceInfo.times == null) {
				btDeviceInfo.times = btDeviceInfo.new ConnectionTimes();
			}
			if (deviceRecord.connectedTimes != null && !deviceRecord.connectedTimes.isEmpty()) {
				if (btDeviceInfo.times.connTimes == null) {
					btDeviceInfo.times.connTimes = new ArrayList<String>();
				}
				btDeviceInfo.times.connTimes = getUtcTimes(deviceRecord.connectedTimes);
			}
			if (deviceRecord.disconnectedTimes != null && !deviceRecord.disconnectedTimes.isEmpty()) {
				if (btDeviceInfo.times.disconnTimes == null) {
					btDeviceInfo.times.disconnTimes = new ArrayList<String>();
				}
				btDeviceInfo.times.disconnTimes = getUtcTimes(deviceRecord.disconnectedTimes);
			}
			if (deviceRecord.pairedTimes != null && !deviceRecord.pairedTimes.isEmpty()) {
				if (btDeviceInfo.times.pairTimes == null) {
					btDeviceInfo.times.pairTimes = new ArrayList<String>();
				}
				btDeviceInfo.times.pairTimes = getUtcTimes(deviceRecord.pairedTimes);
			}
			if (deviceRecord.unpairedTimes != null && !deviceRecord.unpairedTimes.isEmpty()) {
				if (btDeviceInfo.times.unPairTimes == null) {
					btDeviceInfo.times.unPairTimes = new ArrayList<String>();
				}
				btDeviceInfo.times.unPairTimes = getUtcTimes(deviceRecord.unpairedTimes);
			}
		}		
		return btDeviceInfo;
	}
	
	/**
	 * Appends a record only when both arguments are non-null, both times are nonzero and
	 * lastDiscovery is non-null. A cycle with no end time therefore is never reported.
	 */
	public void addBlueToothDiscoveryInfo(BluetoothSettingsExtra bluetoothSettingsExtra,
			DiscoveryStore.DiscoveryState discoveryState) {
		if (bluetoothSettingsExtra != null && discoveryState != null &&
				discoveryState.startTime != 0 && discoveryState.endTime != 0) {			
			BluetoothSettingsExtra.DiscoveryRecord discoveryRecord =
					bluetoothSettingsExtra.new DiscoveryRecord();
			discoveryRecord.startTime = getTime(discoveryState.startTime);
			discoveryRecord.endTime = getTime(discoveryState.endTime);
			if (discoveryState.pairedDevices != null) {
				Gson gson = new Gson();
				// Turns the stored JSON array of bonded addresses back into a list of strings.
				Type listType = new StringListToken(this).getType();
				discoveryRecord.pairedDevices = gson.fromJson(discoveryState.pairedDevices, listType);
			}
			discoveryRecord.noOfDevicesDiscovered = discoveryState.devicesDiscoveredCount;
			if (bluetoothSettingsExtra.lastDiscovery != null) {
				bluetoothSettingsExtra.lastDiscovery.add(discoveryRecord);
			}
		}
	}
	
	/**
	 * Converts epoch seconds to milliseconds and formats them in UTC. For example, 90 gives
	 * "1970-01-01 00:01:30.000".
	 */
	private String getTime(long timeStamp) {
		String timeStr = null;		
		Date time = new Date(timeStamp * 1000L);
		SimpleDateFormat dateFormat = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeStr = dateFormat.format(time);
		
		return timeStr;
	}
	
	/**
	 * Parses a JSON array of epoch seconds and formats each value through getTime. For example,
	 * "[0,90]" gives "1970-01-01 00:00:00.000" and "1970-01-01 00:01:30.000".
	 */
	private List<String> getUtcTimes(String jsonString) {
		List<String> formattedTimes = new ArrayList<String>();
		Gson gson = new Gson();
		List<Long> timeStampList = gson.fromJson(jsonString, new UtcTimesToken(this).getType());		
		for (long timeStamp : timeStampList) {
			formattedTimes.add(getTime(timeStamp));
		}
		return formattedTimes;
	}
}
