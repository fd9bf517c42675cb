/*
 * Carries a confirmation dialog's title, message and two button labels, and lets them travel
 * inside a Bundle as a Parcelable. The Parcel constructor and writeToParcel must keep the same
 * field order: message, flags, primary text, secondary text, title.
 */
package com.zenrivio.dialog;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfirmationDialogData implements Parcelable {
    private String message;
    /**
     * The public constructor always sets this to -1; in this class it is only written to the
     * parcel and read back.
     */
    private int flags = -1;
    private String title;
    private String primaryButtonText;
    private String secondaryButtonText;

    public static final Parcelable.Creator<ConfirmationDialogData> CREATOR = new Parcelable.Creator<ConfirmationDialogData>() {
        @Override
        public ConfirmationDialogData createFromParcel(Parcel source) {
            return new ConfirmationDialogData(source);
        }

        @Override
        public ConfirmationDialogData[] newArray(int size) {
            return new ConfirmationDialogData[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value.
     */
    protected ConfirmationDialogData(Parcel in) {
        this.message = in.readString();
        this.flags = in.readInt();
        primaryButtonText=in.readString();
        secondaryButtonText=in.readString();
        title=in.readString();
    }

    public ConfirmationDialogData(String title, String message,String primaryButtonText,String secondaryButtonText) {
        this.title = title;
        this.message =  message;
        this.flags = -1;
        this.primaryButtonText=primaryButtonText;
        this.secondaryButtonText=secondaryButtonText;
        this.title = title;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return this.message;
    }

    public String getPrimaryButtonText() {
        return primaryButtonText;
    }

    public String getSecondaryButtonText() {
        return secondaryButtonText;
    }

    public String getTitle() {
        return this.title;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.message);
        out.writeInt(this.flags);
        out.writeString(primaryButtonText);
        out.writeString(secondaryButtonText);
        out.writeString(title);
    }
}
