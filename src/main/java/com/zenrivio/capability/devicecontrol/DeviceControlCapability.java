package com.zenrivio.capability.devicecontrol;

import android.util.SparseIntArray;

import com.zenrivio.capability.Capability;

import java.util.List;
import java.util.Map;

/**
 * Allows or denies apps access to a device (camera, contacts, SMS, ...). Access states per
 * device: 1 the app asks no related permission, 2 denied, 4 allowed.
 */
public interface DeviceControlCapability extends Capability {

    /** Told when an app was refused a device. */
    interface DeviceControlCapabilityObserver {
        void onDeviceAccessDenied(int device, String packageName);
    }

    String getName();

    /** The capability manager finds it under its name. */
    @Override
    default String getCapabilityName() {
        return getName();
    }

    boolean isSupported();

    /** True when the denials stay in force without this app running. */
    boolean isPersistentControl();

    List<Integer> getControllableDevices();

    void allowDeviceAccess(int device, String packageName);

    void denyDeviceAccess(int device, String packageName);

    SparseIntArray getAccessStatusForApp(String packageName);

    Map<String, SparseIntArray> getAccessStatusForAll();

    boolean getBlockAllStatus(int device);

    void setBlockAllStatus(int device, boolean blockAll);

    /** Allows everything again and forgets the stored states. */
    void revertAll();

    void cleanUp();

    void registerCapabilityObserver(DeviceControlCapabilityObserver observer);

    void unregisterCapabilityObserver(DeviceControlCapabilityObserver observer);
}
