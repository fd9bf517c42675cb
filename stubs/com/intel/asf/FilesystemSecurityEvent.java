// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: a file system event, an error while watching, or the end of the file system service.
package com.intel.asf;

public class FilesystemSecurityEvent extends SecurityEvent {
    public enum Type { ACCESS, EXCEPTION, SERVICE_TERMINATED }

    private final Type type;
    private FilesystemException exception;

    public FilesystemSecurityEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public FilesystemException getException() {
        return exception;
    }

    public void setException(FilesystemException exception) {
        this.exception = exception;
    }
}
