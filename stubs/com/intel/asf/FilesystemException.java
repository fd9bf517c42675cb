// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: a file system service error.
package com.intel.asf;

import android.os.Parcel;
import android.os.Parcelable;

public class FilesystemException extends AsfException implements Parcelable {
    public FilesystemException(String message) {
        super(message);
    }

    public FilesystemException(Throwable cause) {
        super(cause);
    }

    /** The framework's errors have no finer kinds here: the error stays as it is. */
    public static FilesystemException specialize(FilesystemException e) {
        return e;
    }

    /** Throws the error a service call left in the holder. */
    public static void processExceptionHolder(ExceptionHolder holder) throws FilesystemException {
        AsfException e = holder.getException();
        if (e instanceof FilesystemException) {
            throw (FilesystemException) e;
        } else if (e != null) {
            throw new FilesystemException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FilesystemException> CREATOR = new Parcelable.Creator<FilesystemException>() {
        public FilesystemException createFromParcel(Parcel parcel) {
            return new FilesystemException(parcel.readString());
        }

        public FilesystemException[] newArray(int size) {
            return new FilesystemException[size];
        }
    };
}
