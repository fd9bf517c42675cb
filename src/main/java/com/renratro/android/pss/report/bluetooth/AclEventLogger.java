/*
 * Writes one info log line each time a Bluetooth device's ACL link connects or disconnects, naming
 * the device only by its hardware address. It holds no state, so the two callbacks may come in any
 * order.
 */
package com.renratro.android.pss.report.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Logs the Bluetooth devices' (ACL) connects and disconnects.
 */
public class AclEventLogger {

	private static final Logger logger = LoggerFactory.getLogger(AclEventLogger.class);
	public AclEventLogger(Context context) {
	}

	public void onAclConnected(BluetoothDevice device) {
		logger.info("Bluetooth device connected: " + device.getAddress());
	}

	public void onAclDisconnected(BluetoothDevice device) {
		logger.info("Bluetooth device disconnected: " + device.getAddress());
	}
}
