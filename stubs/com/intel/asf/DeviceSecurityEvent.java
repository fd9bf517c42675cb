// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: an app's access to a watched device, or the end of the device service.
package com.intel.asf;

public class DeviceSecurityEvent extends SecurityEvent {
    public enum Device { ALL, CAMERA, MICROPHONE, SCREEN_CAPTURE, LOCATION, BLUETOOTH }

    public enum Type { ACCESS, SERVICE_TERMINATED }

    private final Type type;
    private final Device device;
    private final String packageName;

    public DeviceSecurityEvent(Type type) {
        this(type, null, null);
    }

    public DeviceSecurityEvent(Device device, String packageName) {
        this(Type.ACCESS, device, packageName);
    }

    private DeviceSecurityEvent(Type type, Device device, String packageName) {
        this.type = type;
        this.device = device;
        this.packageName = packageName;
    }

    public Type getType() {
        return type;
    }

    public Device getDevice() {
        return device;
    }

    public String getPackageName() {
        return packageName;
    }
}
