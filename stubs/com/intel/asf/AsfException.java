// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the base of its errors.
package com.intel.asf;

public class AsfException extends Exception {
    public AsfException(String message) {
        super(message);
    }

    public AsfException(Throwable cause) {
        super(cause);
    }
}
