// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the watcher that answers security events.
package com.intel.asf;

public interface OnSecurityEventListener {
    SecurityEventResponse onSecurityEvent(SecurityEvent event);
}
