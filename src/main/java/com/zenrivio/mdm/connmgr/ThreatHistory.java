/*
 * Carries one history entry across Binder as a Parcelable: two longs, the detection time and then
 * the resolution time, followed by the type string, read back in the same order through CREATOR.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One threat history entry as sent to the MDM client: when it was found and resolved, and its type.
 */
public class ThreatHistory implements Parcelable {
    public final long detectedTime;
    public final long resolvedTime;
    public final String threatType;

    public ThreatHistory(long detectedTime, long resolvedTime, String threatType) {
        this.detectedTime = detectedTime;
        this.resolvedTime = resolvedTime;
        this.threatType = threatType;
    }

    /**
     * The two longs look the same on the wire. Reading them in the wrong order would swap the
     * detected and resolved times without any error, so this order must mirror writeToParcel.
     */
    protected ThreatHistory(Parcel in) {
        detectedTime = in.readLong();
        resolvedTime = in.readLong();
        threatType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(detectedTime);
        dest.writeLong(resolvedTime);
        dest.writeString(threatType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThreatHistory> CREATOR = new Creator<ThreatHistory>() {
        @Override
        public ThreatHistory createFromParcel(Parcel in) {
            return new ThreatHistory(in);
        }

        @Override
        public ThreatHistory[] newArray(int size) {
            return new ThreatHistory[size];
        }
    };
}
