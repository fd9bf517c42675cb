// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: sent when a watcher did not answer in time.
package com.intel.asf;

public class TimeoutSecurityEvent extends SecurityEvent {
}
