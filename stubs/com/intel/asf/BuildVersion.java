// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the platform's ASF version.
package com.intel.asf;

public class BuildVersion {
    public static final int PLATFORM_ASF_VERSION = 2;
}
