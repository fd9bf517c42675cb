/*
 * Carries one scan record across Binder as a Parcelable, written and read by field position: a
 * long time, then the threat count as a string.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One completed scan as sent to the MDM client: its time and threat count.
 */
public class ScanLog implements Parcelable {
    public final long scanTime;
    public final String threatCount;

    public ScanLog(long scanTime, String threatCount) {
        this.scanTime = scanTime;
        this.threatCount = threatCount;
    }

    /**
     * Must read in the order writeToParcel writes. CREATOR calls this when the receiving side
     * unparcels a single entry or an array element.
     */
    protected ScanLog(Parcel in) {
        scanTime = in.readLong();
        threatCount = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(scanTime);
        dest.writeString(threatCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScanLog> CREATOR = new Creator<ScanLog>() {
        @Override
        public ScanLog createFromParcel(Parcel in) {
            return new ScanLog(in);
        }

        @Override
        public ScanLog[] newArray(int size) {
            return new ScanLog[size];
        }
    };
}
