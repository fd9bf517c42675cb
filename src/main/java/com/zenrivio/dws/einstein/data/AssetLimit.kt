/*
 * Parcelable data model of one asset type's monitoring quota, with AssetLimitResponse wrapping an
 * optional list of them. Fields are written and read back by position in the same order. The
 * nullable isEnabled uses writeValue, the Ints use writeInt, and the non-null assetType is
 * asserted on read.
 */
package com.zenrivio.dws.einstein.data

import android.os.Parcel
import android.os.Parcelable

/**
 * How many items of one type may be monitored (maxLimit) and how many are (currentCount); order
 * and title place it in the monitored-info list.
 */
data class AssetLimit(
    val isEnabled: Boolean?,
    val assetId: String?,
    val maxLimit: Int,
    val assetType: String,
    val currentCount: Int,
    val description: String?,
    val order: Int,
    val title: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue records a null isEnabled as null, which a plain Int or boolean write could
        // not.
        parcel.writeValue(isEnabled)
        parcel.writeString(assetId)
        parcel.writeInt(maxLimit)
        parcel.writeString(assetType)
        parcel.writeInt(currentCount)
        parcel.writeString(description)
        parcel.writeInt(order)
        parcel.writeString(title)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AssetLimit> {
        /**
         * Arguments are read in constructor order, matching writeToParcel. A null assetType in the
         * parcel throws at the !! assertion.
         */
        override fun createFromParcel(parcel: Parcel) = AssetLimit(parcel.readValue(null) as Boolean?,
            parcel.readString(), parcel.readInt(), parcel.readString()!!, parcel.readInt(), parcel.readString(),
            parcel.readInt(), parcel.readString())

        override fun newArray(size: Int): Array<AssetLimit?> = arrayOfNulls(size)
    }
}

data class AssetLimitResponse(val limits: List<AssetLimit>?)
