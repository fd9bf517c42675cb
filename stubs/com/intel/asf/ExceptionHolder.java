// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: carries the error a service call reports back to the caller.
package com.intel.asf;

public class ExceptionHolder {
    private AsfException exception;

    public AsfException getException() {
        return exception;
    }

    public void setException(AsfException exception) {
        this.exception = exception;
    }
}
