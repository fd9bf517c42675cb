/*
 * Carries one day's Wi-Fi alert counts across Binder as a Parcelable. The date travels as epoch
 * milliseconds, followed by the received and ignored counts, and is read back in that order.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi alerts of one day as sent to the MDM client.
 */
public class WifiAlertLog implements Parcelable {
    public final long alertDate;
    public final int receivedCount;
    public final int ignoredCount;

    /**
     * Converts the Date with getTime, so a null date throws NullPointerException here. The stored
     * value is milliseconds since the epoch, the same form the long constructor takes.
     */
    public WifiAlertLog(java.util.Date alertDate, int receivedCount, int ignoredCount) {
        this(alertDate.getTime(), receivedCount, ignoredCount);
    }

    public WifiAlertLog(long alertDate, int receivedCount, int ignoredCount) {
        this.alertDate = alertDate;
        this.receivedCount = receivedCount;
        this.ignoredCount = ignoredCount;
    }

    /**
     * The reading order mirrors writeToParcel: a long, then two ints. The two ints look the same
     * on the wire, so a swap would exchange the received and ignored counts silently.
     */
    protected WifiAlertLog(Parcel in) {
        alertDate = in.readLong();
        receivedCount = in.readInt();
        ignoredCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(alertDate);
        dest.writeInt(receivedCount);
        dest.writeInt(ignoredCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiAlertLog> CREATOR = new Creator<WifiAlertLog>() {
        @Override
        public WifiAlertLog createFromParcel(Parcel in) {
            return new WifiAlertLog(in);
        }

        @Override
        public WifiAlertLog[] newArray(int size) {
            return new WifiAlertLog[size];
        }
    };
}
