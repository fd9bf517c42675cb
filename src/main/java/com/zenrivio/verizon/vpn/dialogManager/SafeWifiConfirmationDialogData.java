/*
 * Carries a SafeWifiConfirmationDialog's content text, its two button labels and an int type
 * through a Bundle as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order for a round trip to return the same values.
 */
package com.zenrivio.verizon.vpn.dialogManager;

import android.os.Parcel;
import android.os.Parcelable;

public class SafeWifiConfirmationDialogData implements Parcelable {
    private String content;
    /**
     * Both the initializer and the public constructor set -1; only the Parcel constructor can
     * yield another value, and it takes whatever was written.
     */
    private int type = -1;
    private String primaryButtonText;
    private String secondaryButtonText;

    public SafeWifiConfirmationDialogData(String content, String primaryButtonText, String secondaryButtonText) {
        this.content = content;
        this.type = -1;
        this.primaryButtonText = primaryButtonText;
        this.secondaryButtonText = secondaryButtonText;
    }

    /**
     * Reads in the order content, type, primary label, secondary label, matching writeToParcel. If
     * one side is reordered, the strings and the int are read out of alignment.
     */
    protected SafeWifiConfirmationDialogData(Parcel in) {
        content = in.readString();
        type = in.readInt();
        primaryButtonText = in.readString();
        secondaryButtonText = in.readString();
    }


    /**
     * Bundle.getParcelable needs this public static CREATOR to rebuild instances.
     */
    public static final Creator<SafeWifiConfirmationDialogData> CREATOR = new Creator<SafeWifiConfirmationDialogData>() {

        @Override
        public SafeWifiConfirmationDialogData createFromParcel(Parcel source) {
            return new SafeWifiConfirmationDialogData(source);
        }

        @Override
        public SafeWifiConfirmationDialogData[] newArray(int size) {
            return new SafeWifiConfirmationDialogData[size];
        }
    };

    public String getContent() {
        return content;
    }

    public String getPrimaryButtonText() {
        return primaryButtonText;
    }

    public String getSecondaryButtonText() {
        return secondaryButtonText;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(content);
        parcel.writeInt(type);
        parcel.writeString(primaryButtonText);
        parcel.writeString(secondaryButtonText);
    }
}
