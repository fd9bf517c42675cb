/*
 * Parcelable data model of one breach of a monitored item, with BreachResponse wrapping an
 * optional list of them. The nullable Flags pair is packed into one Int when written and unpacked
 * when read. Every other field is written and read in one fixed order.
 */
package com.zenrivio.dws.einstein.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The details of one breach of one item: where it happened, the item's masked value, its
 * remediation status (BreachStatus ordinal) and what was exposed.
 */
data class BreachInfo(
    val id: String,
    val siteName: String?,
    val maskedValue: String?,
    val status: Int,
    val flags: Flags?,
    val description: String?,
    val password: String?
) : Parcelable {
    data class Flags(val hasPhoneNumber: Boolean, val hasPassword: Boolean)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(siteName)
        parcel.writeString(maskedValue)
        parcel.writeInt(status)
        /**
         * The flags become bits: 1 for hasPhoneNumber, 2 for hasPassword, and -1 when there are no
         * Flags at all. For example, a password without a phone number writes 2. this.flags is
         * needed because the method's flags parameter shadows the property.
         */
        parcel.writeInt(if (this.flags == null) -1 else (if (this.flags.hasPhoneNumber) 1 else 0) + (if (this.flags.hasPassword) 2 else 0))
        parcel.writeString(description)
        parcel.writeString(password)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BreachInfo> {
        override fun createFromParcel(parcel: Parcel): BreachInfo {
            val id = parcel.readString()!!
            val siteName = parcel.readString()
            val maskedValue = parcel.readString()
            val status = parcel.readInt()
            val bits = parcel.readInt()
            // Any negative value restores null Flags. Otherwise each bit is tested on its own, so
            // 3 gives both true and 0 gives both false.
            val flags = if (bits < 0) null else Flags(bits and 1 != 0, bits and 2 != 0)
            // description and password are read inline, in that order after the flags, matching
            // writeToParcel.
            return BreachInfo(id, siteName, maskedValue, status, flags, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<BreachInfo?> = arrayOfNulls(size)
    }
}

data class BreachResponse(val breaches: List<BreachInfo>?)
