// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the interprocess interface's client (nothing here calls into it).
package com.intel.asf;

public class InterprocessSecurityManager {
    private final IInterprocessSecurityManager service;

    InterprocessSecurityManager(IInterprocessSecurityManager service) {
        this.service = service;
    }
}
