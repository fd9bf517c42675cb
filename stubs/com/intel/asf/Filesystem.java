// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: a mounted file system.
package com.intel.asf;

public class Filesystem {
    private final String path;

    public Filesystem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
