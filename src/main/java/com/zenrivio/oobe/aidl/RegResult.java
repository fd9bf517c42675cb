/*
 * Carries a registration answer across a Binder call as a Parcelable: a result code and its
 * description, written and read back in the same field order.
 */
package com.zenrivio.oobe.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer of IOobeService.initiateRegistration: a BackgroundRegistrationError code and its
 * name.
 */
public class RegResult implements Parcelable {

    private int resultCode;
    private String resultDesc;

    public RegResult() {
    }

    /**
     * Reads in writeToParcel's order, int then string; swapping either side would misread every
     * result.
     */
    protected RegResult(Parcel in) {
        resultCode = in.readInt();
        resultDesc = in.readString();
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(resultDesc);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this field by name to rebuild instances on the receiving side.
     */
    public static final Creator<RegResult> CREATOR = new Creator<RegResult>() {
        @Override
        public RegResult createFromParcel(Parcel in) {
            return new RegResult(in);
        }

        @Override
        public RegResult[] newArray(int size) {
            return new RegResult[size];
        }
    };
}
