/*
 * Carries a breach lookup result through Android parcels, writing and reading the header, breaches
 * and remediations in one fixed order.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcel code is written out for these constructor properties, in their order.
 */
data class AccountBreachesResponse (val responseHeader: BreachDetailsResponseHeader, val breachInfoList: List<BreachInfo>, val remediationInfoList: List<RemediationInfo>): Parcelable {

    /**
     * The order here must match createFromParcel exactly, since parcels hold no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        responseHeader.writeToParcel(parcel, flags)
        parcel.writeTypedList(breachInfoList)
        parcel.writeTypedList(remediationInfoList)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AccountBreachesResponse> {
        /**
         * The header is rebuilt through its parcel constructor, which reads what the header's
         * writeToParcel wrote.
         */
        override fun createFromParcel(parcel: Parcel) = AccountBreachesResponse(
            BreachDetailsResponseHeader(parcel),
            parcel.createTypedArrayList(BreachInfo.CREATOR)!!,
            parcel.createTypedArrayList(RemediationInfo.CREATOR)!!
        )

        override fun newArray(size: Int): Array<AccountBreachesResponse?> = arrayOfNulls(size)
    }
}
