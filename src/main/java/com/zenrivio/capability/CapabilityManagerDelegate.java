package com.zenrivio.capability;

import android.content.Context;

/**
 * Looks capabilities up in the capabilities the framework's list registered.
 */
public class CapabilityManagerDelegate {
    private final CapabilityManager manager;

    public CapabilityManagerDelegate(Context context) {
        manager = new CapabilityManager(context.getApplicationContext());
    }

    public Capability getCapability(String name) {
        return manager.getCapability(name);
    }
}
