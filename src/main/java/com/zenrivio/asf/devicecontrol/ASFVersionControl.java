package com.zenrivio.asf.devicecontrol;

import com.intel.asf.InterfaceVersion;

/**
 * The ASF interface versions this client is written against.
 */
final class ASFVersionControl {
    static final InterfaceVersion EXPECTED_DEVICE_INTERFACE_VERSION = new InterfaceVersion(1, 0);

    private ASFVersionControl() {
    }
}
