/*
 * Serializable holder for an adapter's name, MAC, scan mode and state.
 */
package com.renratro.android.pss.report.bluetooth;

import java.io.Serializable;

public class Bluetooth implements Serializable {

    public String Name, Mac;
    public int ScanMode, State;

}
