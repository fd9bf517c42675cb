package com.zenrivio.sdk.vsm;

import com.zenrivio.capability.CapabilityManager;

/**
 * What the client hands the virus scan module: the capability manager it should use.
 */
public interface DependencyInjector {
    CapabilityManager getCapabilityManager();

    DependencyInjector setCapabilityManager(CapabilityManager capabilityMgr);
}
