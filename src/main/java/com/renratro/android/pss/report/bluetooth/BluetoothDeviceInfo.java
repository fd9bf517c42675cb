/*
 * Adds to the base device info a signal strength that is fixed at construction and a connected
 * flag, which stays false until a caller sets it.
 */
package com.renratro.android.pss.report.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.google.gson.annotations.SerializedName;

public class BluetoothDeviceInfo extends BaseBluetoothDeviceInfo {

    @SerializedName("RSSI")
    public final short rssi;

    @SerializedName("IsConnected")
    public boolean connected;

    public BluetoothDeviceInfo (BluetoothDevice device, short rssi) {
        super(device);
        this.rssi = rssi;
    }
}
