/*
 * Holds the adapter settings reported under BluetoothSettings, along with a list of finished
 * discovery cycles that BluetoothReport appends to.
 */
package com.renratro.android.pss.report.bluetooth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BluetoothSettingsExtra implements Serializable {

    /**
     * This is a non-static inner class, created through an outer instance. Its times are UTC
     * strings produced by BluetoothReport.getTime.
     */
    class DiscoveryRecord implements Serializable {

        @SerializedName("StartTime")
        public String startTime;

        @SerializedName("EndTime")
        public String endTime;

        @SerializedName("PairedDevices")
        public List<String> pairedDevices;

        @SerializedName("NoofDevicesDisc")
        public int noOfDevicesDiscovered;
    }

    @SerializedName("Name")
    public String name;

    @SerializedName("Mac")
    public String mac;

    @SerializedName("ScanMode")
    public int scanMode;

    @SerializedName("State")
    public int state;

    /**
     * When this list is null, addBlueToothDiscoveryInfo discards each record, so a caller must set
     * a list first.
     */
    @SerializedName("LstDisc")
    public List<DiscoveryRecord> lastDiscovery;
}
