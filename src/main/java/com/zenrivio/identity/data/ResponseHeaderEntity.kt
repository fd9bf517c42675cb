/*
 * Holds a response trace id, a numeric code and a message, with defaults used when a field is not
 * supplied, and parcels them as string, int, string.
 */
package com.zenrivio.identity.data

import android.os.Parcel
import android.os.Parcelable

data class ResponseHeaderEntity(
    val traceid: String = "",
    val responseCode: Int = -1,
    val message: String = ""
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(traceid)
        writeInt(responseCode)
        writeString(message)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResponseHeaderEntity> = object : Parcelable.Creator<ResponseHeaderEntity> {
            // Fields are read in write order: trace id, code, then message. A null string in the
            // parcel throws at the !! instead of falling back to the "" defaults.
            override fun createFromParcel(source: Parcel): ResponseHeaderEntity =
                ResponseHeaderEntity(
                    source.readString()!!,
                    source.readInt(),
                    source.readString()!!
                )

            override fun newArray(size: Int): Array<ResponseHeaderEntity?> = arrayOfNulls(size)
        }
    }
}
