/*
 * Pairs a DeviceSecurityEvent.Device with a package name as a value that compares by both fields
 * and can be sent between processes as a Parcelable. writeToParcel writes the package string and
 * then the device ordinal, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.intel.asf;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceWatch implements Parcelable {
    private String packageName;
    private DeviceSecurityEvent.Device device;

    @Deprecated
    public DeviceWatch() {
    }

    public DeviceWatch(DeviceSecurityEvent.Device dev, String packageName) {
        this.device = dev;
        this.packageName = packageName;
    }

    public DeviceSecurityEvent.Device getDevice() {
        return device;
    }

    public String getPackage() {
        return packageName;
    }

    @Deprecated
    public void setDevice(DeviceSecurityEvent.Device dev) {
        this.device = dev;
    }

    @Deprecated
    public void setPackage(String pkg) {
        this.packageName = pkg;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof DeviceWatch) {
            if (this == o) {
                return true;
            }
            DeviceWatch other = (DeviceWatch)o;
            // Devices are enum constants, so an identity check is enough; package names match when
            // both are null or when the strings are equal.
            ret = (other.device == device) && ((other.packageName == null && packageName == null) || (other.packageName != null && other.packageName.equals(packageName)));
        }
        return ret;
    }

    @Override
    public int hashCode() {
        int ret = 17;
        // A null device adds 0, so with ordinal 1 and a null package the result is 31 * (31 * 17 +
        // 1) = 16368.
        ret = 31 * ret + (device == null ? 0 : device.ordinal());
        if (packageName == null) {
            ret = 31 * ret;
        } else {
            ret = 31 * ret + packageName.hashCode();
        }
        return ret;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("DeviceWatch [").append(device == null ? "null" : device.name()).append(":")
                                 .append(packageName).append("]").toString();
    }

    /**
     * A null parcel leaves both fields null; the int read is used as an index into
     * Device.values(), so it must be an ordinal written by writeToParcel.
     */
    DeviceWatch(Parcel parcel) {
        if (parcel != null) {
            packageName = parcel.readString();
            device = DeviceSecurityEvent.Device.values()[parcel.readInt()];
        }
    }

    public static final Parcelable.Creator<DeviceWatch> CREATOR  =
        new Parcelable.Creator<DeviceWatch>() {
                public DeviceWatch createFromParcel(Parcel parcel) {
                    return new DeviceWatch(parcel);
                }

                public DeviceWatch[] newArray(int size) {
                    return new DeviceWatch[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            dest.writeString(packageName);

            if (device != null) {
                dest.writeInt(device.ordinal());
            } else {
                dest.writeInt(DeviceSecurityEvent.Device.ALL.ordinal());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
