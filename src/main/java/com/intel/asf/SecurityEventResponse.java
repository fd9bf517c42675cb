/*
 * Lists the possible answers to a security event. On platform ASF version 2 it also carries a list
 * of removed intent recipients alongside the chosen constant. Each enum constant is a single
 * shared instance, so its list is state held per constant and seen by every holder of that
 * constant in the process.
 */
package com.intel.asf;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public enum SecurityEventResponse implements Parcelable {
    NONE, ALLOW, DENY, TIMEOUT, DELIVERY_ERROR, REMOVE_INTENT_RECIPIENTS;

    private volatile ArrayList<String> mRemovedIntentRecipients;

    private SecurityEventResponse()
    {
        // On other versions the list stays null, so writeToParcel sends only the ordinal.
        if (BuildVersion.PLATFORM_ASF_VERSION == 2)
            mRemovedIntentRecipients = new ArrayList<String>();
    }

    public ArrayList<String> getRemovedIntentRecipients() {
        if (BuildVersion.PLATFORM_ASF_VERSION == 2){
            return mRemovedIntentRecipients;
        }
        else {
            Log.e("SecurityEventResponse", "Not Supported");
            return null;
        }
    }

    public void setRemovedIntentRecipients(ArrayList<String> aRemovedIntentRecipients) {
        if (BuildVersion.PLATFORM_ASF_VERSION == 2){
            mRemovedIntentRecipients = aRemovedIntentRecipients;
        }
        else
            Log.e("SecurityEventResponse", "Not Supported");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal goes first because createFromParcel reads it as an index into values()
        // before reading any list.
        dest.writeInt(ordinal());
        if (mRemovedIntentRecipients != null)
            dest.writeStringList(mRemovedIntentRecipients);
    }

    public static final Parcelable.Creator<SecurityEventResponse> CREATOR = new Parcelable.Creator<SecurityEventResponse>() {
        public SecurityEventResponse createFromParcel(Parcel parcel) {
            // The int must be a valid ordinal; only on version 2 is a string list read after it.
            SecurityEventResponse response = values()[parcel.readInt()];
            if (BuildVersion.PLATFORM_ASF_VERSION == 2) {
                // Replaces the constant's list with a new list, leaving earlier lists untouched.
                response.setRemovedIntentRecipients(parcel.createStringArrayList());
            }

            return response;
        }

        @Override
        public SecurityEventResponse[] newArray(int size) {
            return new SecurityEventResponse[size];
        }

    };
}
