package com.renratro.android.pss.report.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;
import com.zenrivio.testing.StartedServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCollectionTest
{
    /** The configuration set here is not left to the tests that follow. */
    @After
    public void forgetConfiguration()
    {
        ConfigurationManager.getInstance().clearProviders();
    }

    /**
     * With the extra Bluetooth data allowed, a device's connects and pairing are kept by address and
     * reported as UTC times; a discovery cycle is kept with the devices it found.
     */
    @Test
    public void devicesAndDiscoveriesAreKept()
    {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key)
            {
                return key.equals("EnablePssReportsAndroid") || key.equals("allow_collecting_extra_bluetoothdevices_data") ? Boolean.TRUE : null;
            }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        broadcast(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        broadcast(app, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        BluetoothDeviceStore devices = new BluetoothDeviceStore(app);
        BluetoothDeviceStore.DeviceRecord record = devices.getDevice("00:11:22:33:44:55");
        devices.close();
        BluetoothDeviceInfoExtra info = new BluetoothReport().addBlueToothDeviceInfo(record);
        assertEquals("Unnamed device", info.name);
        assertEquals(1, info.times.connTimes.size());
        assertTrue(info.times.pairTimes.get(0), info.times.pairTimes.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.000"));
        assertNull(info.times.disconnTimes);

        broadcast(app, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(app, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        broadcast(app, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        broadcast(app, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        DiscoveryStore discoveries = new DiscoveryStore(app);
        DiscoveryStore.DiscoveryState cycle = discoveries.getDiscovery(
                com.renratro.android.pss.report.BluetoothStateStore.getInstance(app).getDiscoveryStartTime());
        discoveries.close();
        assertEquals(2, cycle.devicesDiscoveredCount);
        assertTrue(cycle.endTime >= cycle.startTime && cycle.startTime > 0);
    }

    private static void broadcast(Application app, Intent intent)
    {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent collect = StartedServices.next(app, BluetoothDevicesService.class, BluetoothDiscoveryService.class);
        if (collect.getComponent().getClassName().equals(BluetoothDevicesService.class.getName()))
        {
            Robolectric.buildIntentService(BluetoothDevicesService.class, collect).create().handleIntent();
        }
        else
        {
            Robolectric.buildIntentService(BluetoothDiscoveryService.class, collect).create().handleIntent();
        }
    }
}
