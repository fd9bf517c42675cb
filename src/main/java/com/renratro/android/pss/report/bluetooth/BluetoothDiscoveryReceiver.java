/*
 * Forwards Bluetooth discovery broadcasts to BluetoothDiscoveryService under the same three
 * enablement checks as the connection receiver. Only the device-found action attaches the found
 * device; every non-null action is passed on as its action string.
 */
package com.renratro.android.pss.report.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportsConfigurationsRepository;
import com.renratro.psscore.utils.ConfigurationManager;

public class BluetoothDiscoveryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Make sure reports are + this particular report is enabled
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        if(!(configurationManager.get("EnablePssReportsAndroid", Boolean.class, false)
                && configurationManager.get("allow_collecting_extra_bluetoothdevices_data", Boolean.class, false)
                && ReportsConfigurationsRepository.get("bluetooth").isEnabled)){
            return;
        }
        String actionStr = intent.getAction();
        // A null action drops the broadcast. Any other action starts the service, including
        // actions other than discovery ones.
        if (actionStr != null) {
            Intent serviceIntent = new Intent(context, BluetoothDiscoveryService.class);
            if (BluetoothDevice.ACTION_FOUND.equals(actionStr)) {
                serviceIntent.putExtra("com.renratro.android.pss.extra.bluetooth.discovery.devicefound",
                        (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
            serviceIntent.putExtra("com.renratro.android.pss.extra.bluetooth.action", actionStr);
            context.startService(serviceIntent);
        }
    }
}
