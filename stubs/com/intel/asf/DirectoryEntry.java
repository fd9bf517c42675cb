// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: one entry of a directory listing, as the file system service streams it.
package com.intel.asf;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryEntry implements Parcelable {
    private String path;

    public DirectoryEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DirectoryEntry> CREATOR = new Parcelable.Creator<DirectoryEntry>() {
        public DirectoryEntry createFromParcel(Parcel parcel) {
            return new DirectoryEntry(parcel.readString());
        }

        public DirectoryEntry[] newArray(int size) {
            return new DirectoryEntry[size];
        }
    };
}
