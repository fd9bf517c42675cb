/*
 * Extends the response header with an optional page reference and makes it parcelable, writing the
 * base fields first and the page reference last.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

class BreachDetailsResponseHeader(
    responseCode: Int,
    message: String,
    traceId: String? = null,
    val pageReference: BreachDetailsService.PageReference? = null
) : ResponseHeader(responseCode, message, traceId) {

    /**
     * Reads an int and two strings before the page reference, so the base writeToParcel must write
     * those first; a null message or trace id comes back as an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readParcelable(BreachDetailsService.PageReference::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(this.pageReference, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BreachDetailsResponseHeader> {
        override fun createFromParcel(parcel: Parcel): BreachDetailsResponseHeader {
            return BreachDetailsResponseHeader(parcel)
        }

        override fun newArray(size: Int): Array<BreachDetailsResponseHeader?> {
            return arrayOfNulls<BreachDetailsResponseHeader>(size)
        }
    }
}
