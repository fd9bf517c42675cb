/*
 * Keeps one stored record per device address in BluetoothDeviceStore, built from intents sent by
 * BluetoothDevicesConnectionReceiver. A device count in BluetoothStateStore limits how many
 * records get created. For each intent the record is looked up, refreshed through
 * updateDeviceInfo, and then inserted or updated. The store lock is taken before the lookup, and
 * the store is closed in a finally block.
 */
package com.renratro.android.pss.report.bluetooth;

import android.app.IntentService;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renratro.android.pss.report.BluetoothStateStore;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BluetoothDevicesService extends IntentService {

    private static final int UPPER_LIMIT = 30;

    public BluetoothDevicesService() {
        super(BluetoothDevicesService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        BluetoothStateStore btStateStore = BluetoothStateStore.getInstance(this);
        int deviceCount = btStateStore.getDeviceCount();
        // The check uses <=, so a count of 30 still lets one insert through and raises it to 31.
        // After that every intent is skipped, including updates to devices already stored.
        if (deviceCount <= UPPER_LIMIT) {
            BluetoothDevice btDevice = intent.getParcelableExtra("com.renratro.android.pss.extra.bluetooth.device");
            if (btDevice != null) {
                BluetoothDeviceStore btDevicesStore = new BluetoothDeviceStore(ctx);
                try {
                    // The lock is taken before getDevice so that the lookup and the insert or
                    // update that follows happen under it. The finally block closes the store even
                    // if any of these steps throws.
                    btDevicesStore.initiateLock();
                    BluetoothDeviceStore.DeviceRecord btDeviceRecord = btDevicesStore.getDevice(btDevice.getAddress());
                    if (btDeviceRecord == null) {
                        btDeviceRecord = new BluetoothDeviceStore.DeviceRecord();
                        updateDeviceInfo(btDeviceRecord, btDevice, intent);
                        btDevicesStore.insertDevice(btDeviceRecord);
                        // The count rises only when a new address is inserted, never on updates.
                        btStateStore.setDeviceCount(++deviceCount);
                    }
                    else {
                        updateDeviceInfo(btDeviceRecord, btDevice, intent);
                        btDevicesStore.updateDevice(btDeviceRecord);
                    }
                }
                finally {
                    btDevicesStore.close();
                }
            }
        }

    }

    /**
     * Refreshes the identity fields on every call, then appends a timestamp to one of four JSON
     * lists or stores a pairing variant, chosen by the forwarded action.
     */
    private void updateDeviceInfo(BluetoothDeviceStore.DeviceRecord deviceRecord, BluetoothDevice btDevice, Intent intent) {
        String actionStr = intent.getStringExtra("com.renratro.android.pss.extra.bluetooth.action");
        deviceRecord.address = btDevice.getAddress();
        deviceRecord.name = Strings.isNullOrEmpty(btDevice.getName()) ? "Unnamed device" : btDevice.getName();
        // getType needs API level 18. Older devices store -1, which BluetoothReport reads as "type
        // not gathered".
        deviceRecord.deviceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                btDevice.getType() : -1;

        BluetoothClass btClass = btDevice.getBluetoothClass();
        // With no BluetoothClass, an existing record keeps its earlier class values.
        if (btClass != null) {
            deviceRecord.deviceClass = btClass.getDeviceClass();
            deviceRecord.majorDeviceClass = btClass.getMajorDeviceClass();
        }

        if (actionStr != null) {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(actionStr)) {
                deviceRecord.connectedTimes = appendTimestamp(deviceRecord.connectedTimes);
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(actionStr)) {
                deviceRecord.disconnectedTimes = appendTimestamp(deviceRecord.disconnectedTimes);
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(actionStr)) {
                int newBondStatus = intent.getIntExtra("com.renratro.android.pss.extra.bluetooth.pairedstate", -1);
                // Bond states other than BONDED and NONE, such as BONDING, add no timestamp.
                if (newBondStatus == BluetoothDevice.BOND_BONDED) {
                    deviceRecord.pairedTimes = appendTimestamp(deviceRecord.pairedTimes);
                }
                else if (newBondStatus == BluetoothDevice.BOND_NONE) {
                    deviceRecord.unpairedTimes = appendTimestamp(deviceRecord.unpairedTimes);
                }
            }
            else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(actionStr)) {
                int pairingVariant = intent.getIntExtra("com.renratro.android.pss.extra.bluetooth.pairingvariant", -1);
                // Only the PIN and passkey-confirmation variants are stored. Any other variant
                // leaves the earlier value unchanged.
                if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN ||
                        pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                    deviceRecord.pairingVariant = pairingVariant;
                }
            }
        }
    }

    /**
     * Parses the JSON array of epoch seconds, or starts a new list when it is null, appends the
     * current time and returns the new JSON. For example, "[100]" at time 160 s becomes
     * "[100,160]".
     */
    private String appendTimestamp(String existingJson) {
        Gson gson = new Gson();
        Type listType = new LongListToken(this).getType();
        ArrayList<Long> list;
        if (existingJson == null) {
            list = new ArrayList<>();
        }
        else {
            list = gson.fromJson(existingJson, listType);
        }
        // Dividing by 1000 keeps whole seconds only. BluetoothReport multiplies by 1000 again, so
        // the formatted milliseconds always read .000.
        list.add(System.currentTimeMillis() / 1000L);
        return gson.toJson(list);
    }
}
