/*
 * Carries one log entry across Binder as a Parcelable. writeToParcel writes time, type and message
 * in that order, and the Parcel constructor, reached through CREATOR, reads them back in the same
 * order.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One security log entry as sent to the MDM client.
 */
public class IPCSecurityLog implements Parcelable {
    public final long time;
    public final String type;
    public final String message;

    public IPCSecurityLog(long time, String type, String message) {
        this.time = time;
        this.type = type;
        this.message = message;
    }

    /**
     * The read order must match writeToParcel exactly. Reordering either side shifts the fields,
     * for example reading a string where the long was written.
     */
    protected IPCSecurityLog(Parcel in) {
        time = in.readLong();
        type = in.readString();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeString(type);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCSecurityLog> CREATOR = new Creator<IPCSecurityLog>() {
        @Override
        public IPCSecurityLog createFromParcel(Parcel in) {
            return new IPCSecurityLog(in);
        }

        @Override
        public IPCSecurityLog[] newArray(int size) {
            return new IPCSecurityLog[size];
        }
    };
}
