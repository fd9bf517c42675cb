/*
 * Carries a breach reference and its remediation statuses through a Parcel, writing the list as a
 * count followed by each status inline.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

data class RemediationInfo(
    val breachRefId: String,
    val remediationStatusList: List<RemediationStatus>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(breachRefId)
        parcel.writeInt(remediationStatusList.size)
        // Statuses are written without a class name, so the reader calls
        // RemediationStatus.createFromParcel exactly size times; two statuses give the id, 2, then
        // two key and status pairs.
        remediationStatusList.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RemediationInfo> {
        override fun createFromParcel(parcel: Parcel): RemediationInfo {
            // The !! relies on writeToParcel writing the non-null breachRefId; an empty list reads
            // back as size 0 and an empty ArrayList.
            val breachRefId = parcel.readString()!!
            val size = parcel.readInt()
            val remediationStatusList = ArrayList<RemediationStatus>(size)
            repeat(size) { remediationStatusList.add(RemediationStatus.createFromParcel(parcel)) }
            return RemediationInfo(breachRefId, remediationStatusList)
        }

        override fun newArray(i: Int): Array<RemediationInfo?> = arrayOfNulls(i)
    }
}
