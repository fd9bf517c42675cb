package com.zenrivio.vsm.impl;

/**
 * The module's properties, as their listeners see them.
 */
public final class PropertiesImpl {
    public interface PropertyListener {
        void onPropertyChanged(String key, Object newVal);
    }

    private PropertiesImpl() {
    }
}
