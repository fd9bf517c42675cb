/*
 * Holds a string key/value pair that can travel through an Android Parcel. writeToParcel writes
 * the key and then the value, and readFromParcel reads them back in that same order, so the two
 * methods must change together.
 */
package com.zenrivio.csp.common;

import android.os.Parcel;
import android.os.Parcelable;

public class SecurityToken implements Parcelable {

    private String key;
    private String value;

    /**
     * Parcelable requires this static CREATOR. createFromParcel hands the parcel to the Parcel
     * constructor, which reads both strings.
     */
    public static final Creator<SecurityToken> CREATOR = new Creator<SecurityToken>() {
        @Override
        public SecurityToken createFromParcel(Parcel in) {
            return createToken(in);
        }

        @Override
        public SecurityToken[] newArray(int size) {
            return createTokenArray(size);
        }

        public SecurityToken createToken(Parcel p) {
            return new SecurityToken(p);
        }

        public SecurityToken[] createTokenArray(int n) {
            return new SecurityToken[n];
        }
    };

    /**
     * The no-argument constructor starts both fields as empty strings rather than null.
     */
    public SecurityToken() {
        key ="";
        value="";
    }

    public SecurityToken(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public SecurityToken(Parcel p) {
        readFromParcel(p);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Both the key and the value are printed in quotes. A null field prints as null, because
        // StringBuffer.append does that for a null String.
        StringBuffer sb = new StringBuffer();
        sb.append("Token information -- ");
        sb.append("Key = \"");
        sb.append(getKey());
        sb.append("\" -- Value = \"");
        sb.append(getValue());
        sb.append("\" --");
        return sb.toString();
    }

    public void readFromParcel(Parcel p) {
        // The read order must match the write order in writeToParcel. Swapping these two lines
        // would swap the key and the value.
        String key = p.readString();
        String value = p.readString();
        setKey(key);
        setValue(value);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getKey());
        dest.writeString(getValue());
    }

}
