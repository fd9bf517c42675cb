// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the application interface's client (nothing here calls into it).
package com.intel.asf;

public class ApplicationSecurityManager {
    private final IApplicationSecurityManager service;

    ApplicationSecurityManager(IApplicationSecurityManager service) {
        this.service = service;
    }
}
