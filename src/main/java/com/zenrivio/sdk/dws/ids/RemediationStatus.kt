/*
 * Pairs a remediation key with an Int status, parcelled as a string then an int; RemediationInfo
 * also calls this CREATOR directly for its list entries.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

data class RemediationStatus(val key: String, val status: Int) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeInt(status)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RemediationStatus> {
        override fun createFromParcel(parcel: Parcel): RemediationStatus {
            // Reads key before status to mirror writeToParcel; the !! holds because key is a
            // non-null String when written.
            val key = parcel.readString()!!
            val status = parcel.readInt()
            return RemediationStatus(key, status)
        }

        override fun newArray(i: Int): Array<RemediationStatus?> = arrayOfNulls(i)
    }
}
