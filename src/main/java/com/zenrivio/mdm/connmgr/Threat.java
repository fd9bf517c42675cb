/*
 * Carries one threat across Binder as a Parcelable of three strings, written and read by position
 * in the order name, type, location.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One detected threat as sent to the MDM client.
 */
public class Threat implements Parcelable {
    public final String name;
    public final String type;
    public final String location;

    public Threat(String name, String type, String location) {
        this.name = name;
        this.type = type;
        this.location = location;
    }

    /**
     * All three fields are strings, so a changed read order would not fail. It would silently put,
     * say, the location into name, so keep it in step with writeToParcel.
     */
    protected Threat(Parcel in) {
        name = in.readString();
        type = in.readString();
        location = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Threat> CREATOR = new Creator<Threat>() {
        @Override
        public Threat createFromParcel(Parcel in) {
            return new Threat(in);
        }

        @Override
        public Threat[] newArray(int size) {
            return new Threat[size];
        }
    };
}
