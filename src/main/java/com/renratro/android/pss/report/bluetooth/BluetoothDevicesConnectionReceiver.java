/*
 * Forwards Bluetooth connection, bond-state and pairing broadcasts to BluetoothDevicesService, but
 * only when Android reports, extra Bluetooth device collection and the "bluetooth" report
 * configuration are all enabled. ACL connect and disconnect events are also passed to an
 * AclEventLogger. Bond changes and pairing requests copy their bond state or pairing variant into
 * the service intent. Every forwarded intent carries the device and the original action string.
 */
package com.renratro.android.pss.report.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportsConfigurationsRepository;
import com.renratro.psscore.utils.ConfigurationManager;

public class BluetoothDevicesConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Make sure reports are + this particular report is enabled
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // The checks short-circuit in order, so the repository lookup runs only when both flags
        // are true. Either flag defaults to false when unset, and the broadcast is then dropped.
        if(!(configurationManager.get("EnablePssReportsAndroid", Boolean.class, false)
                && configurationManager.get("allow_collecting_extra_bluetoothdevices_data", Boolean.class, false)
                && ReportsConfigurationsRepository.get("bluetooth").isEnabled)){
            return;
        }

        String actionStr = intent.getAction();
        BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A broadcast missing either the device or the action is ignored, and no service is
        // started.
        if (btDevice != null && actionStr != null) {
            Intent serviceIntent = new Intent(context, BluetoothDevicesService.class);
            serviceIntent.putExtra("com.renratro.android.pss.extra.bluetooth.device", btDevice);
            AclEventLogger aclEventLogger = new AclEventLogger(context);
            switch (actionStr) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    aclEventLogger.onAclConnected(btDevice);
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    aclEventLogger.onAclDisconnected(btDevice);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // The service gets -1 when the broadcast has no bond-state extra; pairing
                    // requests below use the same default for the variant.
                    serviceIntent.putExtra("com.renratro.android.pss.extra.bluetooth.pairedstate",
                            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
                    break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    serviceIntent.putExtra("com.renratro.android.pss.extra.bluetooth.pairingvariant",
                            intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1));
                    break;
            }
            // Actions not matched by the switch get no extra of their own but are still forwarded
            // with their action string.
            serviceIntent.putExtra("com.renratro.android.pss.extra.bluetooth.action", actionStr);
            context.startService(serviceIntent);
        }
    }
}
