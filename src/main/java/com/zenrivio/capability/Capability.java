package com.zenrivio.capability;

/**
 * A device capability that the framework's list offers under a name ("mfe:...").
 */
public interface Capability {
    String getCapabilityName();

    boolean isSupported();
}
