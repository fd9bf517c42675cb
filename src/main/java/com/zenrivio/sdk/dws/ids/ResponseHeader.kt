/*
 * Carries a response code, a message and an optional trace id, parcelled as an int followed by two
 * strings.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

open class ResponseHeader(
    val responseCode: Int,
    val message: String,
    val traceId: String? = null
) : Parcelable {
    /**
     * A null message becomes an empty string, while traceId stays null if it was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(responseCode)
        parcel.writeString(message)
        parcel.writeString(traceId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResponseHeader> {
        /**
         * Builds a plain ResponseHeader, so fields a subclass adds are not read here.
         */
        override fun createFromParcel(parcel: Parcel): ResponseHeader {
            return ResponseHeader(parcel)
        }

        override fun newArray(size: Int): Array<ResponseHeader?> {
            return arrayOfNulls(size)
        }
    }
}
