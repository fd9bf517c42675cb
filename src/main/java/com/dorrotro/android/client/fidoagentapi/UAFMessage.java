package com.dorrotro.android.client.fidoagentapi;

import android.os.Parcel;
import android.os.Parcelable;

public class UAFMessage implements Parcelable {

    public String uafProtocolMessage = null;
    /**
     * This can hold any object, but only its toString() form is parceled. After unparceling it is
     * always a String or null.
     */
    public Object additionalData = null;

    public String getAdditionalData() {
        return additionalData == null ? null : additionalData.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order here must match the read order in the Parcel constructor.
        dest.writeString(uafProtocolMessage);
        dest.writeString(getAdditionalData());

    }

    public static final Parcelable.Creator<UAFMessage> CREATOR = new Parcelable.Creator<UAFMessage>() {
        @Override
        public UAFMessage createFromParcel(Parcel in) {
            return new UAFMessage(in);
        }

        @Override
        public UAFMessage[] newArray(int size) {
            return new UAFMessage[size];
        }
    };

    /**
     * constructor used by CREATOR to
     * create an object from in param
     *
     * @param in parcel to read from
     */
    private UAFMessage(Parcel in) {
        // These reads mirror writeToParcel field for field.
        uafProtocolMessage = in.readString();
        additionalData = in.readString();
    }

    /**
     * constructor used to create an object for writing into out
     */
    public UAFMessage() {
    }
}
