/*
 * Holds the three texts of a dialog as immutable fields and lets them travel in a Parcel, for
 * example inside a Bundle. writeToParcel writes title, content and buttonText in that order, and
 * CREATOR reads them back in the same order into the constructor.
 */
package com.zenrivio.verizon.vpn.dialogManager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The texts of the empty Wi-Fi list dialog.
 */
public class EmptyWiFiListDialogData implements Parcelable {
    private final String title;
    private final String content;
    private final String buttonText;

    public EmptyWiFiListDialogData(String title, String content, String buttonText) {
        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
    }

    public static final Creator<EmptyWiFiListDialogData> CREATOR = new Creator<EmptyWiFiListDialogData>() {
        @Override
        public EmptyWiFiListDialogData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads match the order
            // writeToParcel writes; reordering either side would swap the texts.
            return new EmptyWiFiListDialogData(in.readString(), in.readString(), in.readString());
        }

        @Override
        public EmptyWiFiListDialogData[] newArray(int size) {
            return new EmptyWiFiListDialogData[size];
        }
    };

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getButtonText() { return buttonText; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(buttonText);
    }
}
