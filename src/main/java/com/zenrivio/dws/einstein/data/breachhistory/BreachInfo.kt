/*
 * Parcelable data model of one breach-history entry, separate from the BreachInfo in the parent
 * package. BreachHistoryResponse holds one page of entries and a nullable nextPage. The twelve
 * fields are written in declaration order and read back by position. email is derived from
 * assetType and assetValue and is not parceled.
 */
package com.zenrivio.dws.einstein.data.breachhistory

import android.os.Parcel
import android.os.Parcelable

/**
 * One entry of the breach history: a breach (breachKey, refId) of one monitored item (assetKey,
 * assetPublicId, assetType, assetValue).
 */
data class BreachInfo(
    val refId: String,
    val breachKey: String,
    val assetKey: String?,
    val assetPublicId: String,
    val assetType: String,
    val assetValue: String?,
    val title: String?,
    val siteUrl: String?,
    val description: String?,
    val breachDate: String?,
    val addressedDate: String?,
    val status: Int
) : Parcelable {
    /** The item's value when it is an email, else null. */
    val email: String?
        get() = if (assetType == "email") assetValue else null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(refId)
        parcel.writeString(breachKey)
        parcel.writeString(assetKey)
        parcel.writeString(assetPublicId)
        parcel.writeString(assetType)
        parcel.writeString(assetValue)
        parcel.writeString(title)
        parcel.writeString(siteUrl)
        parcel.writeString(description)
        parcel.writeString(breachDate)
        parcel.writeString(addressedDate)
        // status is the only non-string field and is written last, so it is read last.
        parcel.writeInt(status)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BreachInfo> {
        /**
         * Four reads are asserted non-null (refId, breachKey, assetPublicId, assetType), matching
         * the non-null properties, and a null in any of them throws here. Reads are positional, so
         * adding a field means changing this and writeToParcel together.
         */
        override fun createFromParcel(parcel: Parcel) = BreachInfo(parcel.readString()!!, parcel.readString()!!,
            parcel.readString(), parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt())

        override fun newArray(size: Int): Array<BreachInfo?> = arrayOfNulls(size)
    }
}

data class BreachHistoryResponse(val breaches: List<BreachInfo>, val nextPage: Int?)
