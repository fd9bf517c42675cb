/*
 * Carries a nullable string plus kind, format, suffix and mask settings across Android Parcels,
 * with CREATOR rebuilding instances through the Parcel constructor.
 */
package com.zenrivio.identity.ui.data

import android.os.Parcel
import android.os.Parcelable

class PIIData : Parcelable {

    companion object {
        private val creator = object : Parcelable.Creator<PIIData> {
            override fun createFromParcel(`in`: Parcel): PIIData {
                return PIIData(`in`)
            }

            override fun newArray(size: Int): Array<PIIData?> {
                return Array<PIIData?>(size) { null }
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PIIData> = creator
    }

    var data: String? = ""
        private set
    private var kind: Int = -1
    private var format: String = "plaintext"
    private var suffix: String = ""
    private var mask: String = "********"

    /**
     * Reads must follow writeToParcel's order: data, kind, format, suffix, mask; the !! calls
     * throw if any of the last three strings is null.
     */
    protected constructor(`in`: Parcel) {
        data = `in`.readString()
        kind = `in`.readInt()
        format = `in`.readString()!!
        suffix = `in`.readString()!!
        mask = `in`.readString()!!
    }

    /**
     * Only data is given; format, suffix and mask keep their defaults.
     */
    constructor(data: String?) {
        this.data = data
        this.kind = -1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(data)
        dest.writeInt(kind)
        dest.writeString(format)
        dest.writeString(suffix)
        dest.writeString(mask)
    }

    override fun describeContents(): Int = 0


}
