// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: an event the framework asks a watcher to answer.
package com.intel.asf;

public abstract class SecurityEvent {
}
