/*
 * Builds one discovery record per DISCOVERY_STARTED broadcast from intents sent by
 * BluetoothDiscoveryReceiver, handled one at a time on the IntentService worker thread. The shared
 * BluetoothStateStore holds the current cycle's start time, a running found-device count and a
 * total cycle counter. DiscoveryStore persists each DiscoveryState, looked up by that start time.
 * A start inserts a new state, each found event raises the counter, and a finish writes the end
 * time, found count and bonded addresses.
 */
package com.renratro.android.pss.report.bluetooth;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.renratro.android.pss.report.BluetoothStateStore;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDiscoveryService extends IntentService {

    /**
     * A new cycle is inserted while the stored count is at most 30 before the increment. For
     * example, a count of 30 still admits one insert, raising it to 31, and every later intent is
     * ignored, including finish events.
     */
    private static final int UPPER_LIMIT = 30;

    public BluetoothDiscoveryService() {
        super(BluetoothDiscoveryService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BluetoothStateStore btStateStore = BluetoothStateStore.getInstance(this);
        int discoveryCount = btStateStore.getDiscoveryCount();

        if (discoveryCount <= UPPER_LIMIT) {
            DiscoveryStore discoveryStore = new DiscoveryStore(this);
            try {
                // The start time saved by the last DISCOVERY_STARTED identifies the cycle to
                // update. It is read before updateDiscoveryInfo can overwrite it.
                long currentDiscoveryCycle = btStateStore.getDiscoveryStartTime();
                discoveryStore.initiateLock();

                String actionStr = intent.getStringExtra("com.renratro.android.pss.extra.bluetooth.action");
                // A start action skips the lookup, so each start creates a fresh state. Other
                // actions update the current cycle's state, or are dropped when none exists, for
                // example a FOUND or FINISHED that arrives before any start.
                DiscoveryStore.DiscoveryState discoveryState = BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(actionStr)
                        ? null : discoveryStore.getDiscovery(currentDiscoveryCycle);
                if (discoveryState == null) {
                    // we will proceed only if the first broadcast received is for DISCOVERY_STARTED
                    if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(actionStr)) {
                        discoveryState = new DiscoveryStore.DiscoveryState();
                        updateDiscoveryInfo(discoveryState, intent);
                        discoveryStore.insertDiscovery(discoveryState);
                        btStateStore.setDiscoveryCount(++discoveryCount);
                    }
                }
                else {
                    updateDiscoveryInfo(discoveryState, intent);
                    discoveryStore.updateDiscovery(discoveryState);
                }
            }
            finally {
                // Closing in finally means the store is closed even when handling throws after
                // initiateLock.
                discoveryStore.close();
            }
        }
    }

    /**
     * Mutates the shared counters as well as the passed state. FOUND changes only the stored
     * counter, so its later updateDiscovery writes the state unchanged.
     */
    private void updateDiscoveryInfo(DiscoveryStore.DiscoveryState discoveryState, Intent intent) {
        String actionStr = intent.getStringExtra("com.renratro.android.pss.extra.bluetooth.action");
        if (actionStr != null) {
            BluetoothStateStore btStore = BluetoothStateStore.getInstance(this);
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(actionStr)) {
                // Times are whole epoch seconds, so 5_999 ms becomes 5.
                long discoveryStartTime = System.currentTimeMillis() / 1000L;
                btStore.setDiscoveryStartTime(discoveryStartTime);
                discoveryState.startTime = discoveryStartTime;
                // Resetting the counter here keeps found events from a previous cycle out of this
                // cycle's count.
                btStore.setFoundDeviceCount(0);
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(actionStr)) {
                String pairedDevices = getBondedDeviceAddresses();
                long discoveryEndTime = System.currentTimeMillis() / 1000L;
                int noOfDevicesDiscovered = btStore.getFoundDeviceCount();
                discoveryState.endTime = discoveryEndTime;
                // With no bonded devices, any pairedDevices value already on the state is kept.
                if (pairedDevices != null) {
                    discoveryState.pairedDevices = pairedDevices;
                }
                discoveryState.devicesDiscoveredCount = noOfDevicesDiscovered;
                btStore.setFoundDeviceCount(0);
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(actionStr)) {
                btStore.setFoundDeviceCount(btStore.getFoundDeviceCount() + 1);
            }
        }
    }

    /**
     * Returns a JSON array of the bonded devices' addresses, for example a two-element string
     * array for two paired devices. It returns null when the adapter gives a null or empty set.
     */
    private String getBondedDeviceAddresses() {
        String pairedDevices = null;
        Gson gson = new Gson();
        Set<BluetoothDevice> pairedDeviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDeviceSet != null && !pairedDeviceSet.isEmpty()) {
            List<String> pairedDeviceList = new ArrayList<String>();
            for (BluetoothDevice btDevice : pairedDeviceSet) {
                pairedDeviceList.add(btDevice.getAddress());
            }
            pairedDevices = gson.toJson(pairedDeviceList);
        }
        return pairedDevices;
    }
}
