package com.zenrivio.capability;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.framework.ItemInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds capabilities by name. Capabilities written inside this item in the framework's list are
 * registered with it.
 */
public class CapabilityManager implements ItemInflater.Parent<Object> {
    private static final Map<String, Capability> sCapabilities = new HashMap<String, Capability>();

    public CapabilityManager(Context context) {
    }

    public CapabilityManager(Context context, AttributeSet attrs) {
        this(context);
    }

    public static void register(Capability capability) {
        synchronized (sCapabilities) {
            sCapabilities.put(capability.getCapabilityName(), capability);
        }
    }

    @Override
    public void addItem(Object item) {
        if (item instanceof Capability) {
            register((Capability) item);
        }
    }

    /**
     * @return the capability registered under name, or null
     */
    public Capability getCapability(String name) {
        synchronized (sCapabilities) {
            return sCapabilities.get(name);
        }
    }
}
