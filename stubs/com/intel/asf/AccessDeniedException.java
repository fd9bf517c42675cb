// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: an error getInterface reports.
package com.intel.asf;

public class AccessDeniedException extends AsfException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
