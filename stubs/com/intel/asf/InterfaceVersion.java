// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: an interface's version; a service serves a caller asking for the same major and no newer minor.
package com.intel.asf;

public class InterfaceVersion {
    private final int major;
    private final int minor;

    public InterfaceVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public boolean isSatisfiedBy(InterfaceVersion served) {
        return served.major == major && served.minor >= minor;
    }
}
