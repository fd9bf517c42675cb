/*
 * Holds the fields that every reported Bluetooth device shares, read from a BluetoothDevice. Gson
 * writes them under short JSON names such as "DvcCatg". The no-argument constructor leaves all
 * fields at their defaults so that subclasses can fill them from stored records.
 */
package com.renratro.android.pss.report.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class BaseBluetoothDeviceInfo implements Serializable {
    @SerializedName("Id")
    public String id;

    @SerializedName("Name")
    public String name;

    @SerializedName("DvcCatg")
    public int deviceCategory;

    @SerializedName("DvcSubCatg")
    public int deviceSubCategory;

    public BaseBluetoothDeviceInfo () {
    }

    public BaseBluetoothDeviceInfo (BluetoothDevice device) {
        this.id = device.getAddress();
        // A null or empty device name is replaced with "Unnamed device", so the name field is
        // never empty when this constructor is used.
        this.name = Strings.isNullOrEmpty(device.getName()) ? "Unnamed device" : device.getName();
        BluetoothClass btClass = device.getBluetoothClass();
        // When the device has no BluetoothClass, both category fields stay 0.
        if (btClass != null) {
            deviceCategory = btClass.getMajorDeviceClass();
            deviceSubCategory = btClass.getDeviceClass();
        }
    }
}
