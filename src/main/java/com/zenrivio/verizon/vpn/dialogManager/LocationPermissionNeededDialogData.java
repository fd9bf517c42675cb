/*
 * Carries the five texts of a permission dialog as immutable fields and parcels them so they can
 * be passed between components. writeToParcel writes title, details, subDetails, permissionText
 * and buttonText in that order, and CREATOR reads them back in that same order.
 */
package com.zenrivio.verizon.vpn.dialogManager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The texts of the location-permission-needed dialog.
 */
public class LocationPermissionNeededDialogData implements Parcelable {
    private final String title;
    private final String details;
    private final String subDetails;
    private final String permissionText;
    private final String buttonText;

    public LocationPermissionNeededDialogData(String title, String details, String subDetails, String permissionText,
            String buttonText) {
        this.title = title;
        this.details = details;
        this.subDetails = subDetails;
        this.permissionText = permissionText;
        this.buttonText = buttonText;
    }

    public static final Creator<LocationPermissionNeededDialogData> CREATOR = new Creator<LocationPermissionNeededDialogData>() {
        @Override
        public LocationPermissionNeededDialogData createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so each readString lands in the field written
            // at the same position; the constructor's parameter order and the write order below
            // must stay identical.
            return new LocationPermissionNeededDialogData(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public LocationPermissionNeededDialogData[] newArray(int size) {
            return new LocationPermissionNeededDialogData[size];
        }
    };

    public String getTitle() { return title; }
    public String getDetails() { return details; }
    public String getSubDetails() { return subDetails; }
    public String getPermissionText() { return permissionText; }
    public String getButtonText() { return buttonText; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null texts survive the round trip, because Parcel.writeString and readString carry null.
        dest.writeString(title);
        dest.writeString(details);
        dest.writeString(subDetails);
        dest.writeString(permissionText);
        dest.writeString(buttonText);
    }
}
