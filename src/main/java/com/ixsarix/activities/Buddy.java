/*
 * Parcelable holder for a name and a phone number, rebuilt from a Parcel through CREATOR.
 */
package com.ixsarix.activities;

import android.os.Parcel;
import android.os.Parcelable;

public class Buddy implements Parcelable {
    private String name;
    private String phone;

    String getName() {
        return name;
    }

    String getPhone() {
        return phone;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPhone(String phone) {
        this.phone = phone;
    }

    public Buddy() {

    }

    public Buddy(Parcel in) {
        // Reads the fields in the same order that writeToParcel writes them.
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel, name then phone; a null string is written and
        // read back as null.
        dest.writeString(name);
        dest.writeString(phone);
    }

    /**
     * Raw Creator whose createFromParcel and newArray forward to the typed helpers.
     */
    public static final Creator<Buddy> CREATOR = new Creator() {
        public Buddy createBuddy(Parcel in) {
            return new Buddy(in);
        }

        public Buddy[] createBuddyArray(int size) {
            return new Buddy[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createBuddy(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createBuddyArray(size);
        }
    };

    private void readFromParcel(Parcel in) {
        name = in.readString();
        phone = in.readString();
    }
}
