// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: an error getInterface reports.
package com.intel.asf;

public class UnsupportedInterfaceException extends AsfException {
    public UnsupportedInterfaceException(String message) {
        super(message);
    }
}
