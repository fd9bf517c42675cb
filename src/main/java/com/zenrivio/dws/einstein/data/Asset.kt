/*
 * Data model for one monitored identity item, with its status, details and optional phone parts,
 * written to a Parcel by hand. writeToParcel flattens the nested classes into a fixed sequence of
 * fields, and createFromParcel reads them back in exactly that order. AssetResponse wraps a list
 * of these items.
 */
package com.zenrivio.dws.einstein.data

import android.os.Parcel
import android.os.Parcelable

/**
 * One monitored item of the identity vault. value is what is monitored (an email, a number, ...);
 * key is the item's masked form that breaches are reported under.
 */
data class Asset(
    val id: String,
    val assetType: String?,
    val value: String?,
    val key: String?,
    val name: String?,
    val status: AssetStatus,
    val details: AssetDetails,
    val phone: PhoneDetails?
) : Parcelable {

    /** value is "enabled" or "disabled"; monitored mirrors it; verified tells the owner proved it. */
    data class AssetStatus(val value: String?, val monitored: Boolean?, val verified: Boolean?)

    data class AssetDetails(val value: String?)

    data class PhoneDetails(val countryCode: String?, val number: String?)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(assetType)
        parcel.writeString(value)
        parcel.writeString(key)
        parcel.writeString(name)
        /**
         * The nested status becomes three consecutive fields. writeValue is used for the nullable
         * Booleans because it stores a type tag, so null survives the round trip where writeInt
         * could not express it.
         */
        parcel.writeString(status.value)
        parcel.writeValue(status.monitored)
        parcel.writeValue(status.verified)
        parcel.writeString(details.value)
        /**
         * A null phone is written as two null strings, the same as a phone whose two parts are
         * both null.
         */
        parcel.writeString(phone?.countryCode)
        parcel.writeString(phone?.number)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Asset> {
        override fun createFromParcel(parcel: Parcel): Asset {
            // id is non-null in the constructor, so a parcel holding null there throws here. Every
            // read must follow writeToParcel's order, since one misplaced read shifts all later
            // fields.
            val id = parcel.readString()!!
            val assetType = parcel.readString()
            val value = parcel.readString()
            val key = parcel.readString()
            val name = parcel.readString()
            // A null class loader is enough for Boolean, which the parcel handles as a built-in
            // type.
            val status = AssetStatus(parcel.readString(), parcel.readValue(null) as Boolean?,
                parcel.readValue(null) as Boolean?)
            val details = AssetDetails(parcel.readString())
            val countryCode = parcel.readString()
            val number = parcel.readString()
            // Two null phone parts, whether from a null phone or not, come back as a null
            // PhoneDetails. A country code of "+1" with a null number still yields
            // PhoneDetails("+1", null).
            return Asset(id, assetType, value, key, name, status, details,
                if (countryCode == null && number == null) null else PhoneDetails(countryCode, number))
        }

        override fun newArray(size: Int): Array<Asset?> = arrayOfNulls(size)
    }
}

data class AssetResponse(val assets: List<Asset>)
