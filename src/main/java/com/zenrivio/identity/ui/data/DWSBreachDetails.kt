/*
 * Holds a breach's details for one email asset, with optional remediation info, category and
 * remediation flag, and parcels them by hand. Here remediation info is written before the details,
 * the reverse of DWSBreach, so neither layout can be read with the other's creator.
 */
package com.zenrivio.identity.ui.data

import android.os.Parcel
import android.os.Parcelable

import com.zenrivio.sdk.dws.ids.BreachDetails
import com.zenrivio.sdk.dws.ids.RemediationInfo

data class DWSBreachDetails(
    val emailId: String,
    val assetPublicId: String,
    var remediationInfo: RemediationInfo?,
    var breachDetails: BreachDetails,
    val breachType: BreachType,
    var isRemediate: Boolean
) :
    Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DWSBreachDetails> =
            BreachDetailsParcelCreator()
    }

    private class BreachDetailsParcelCreator : Parcelable.Creator<DWSBreachDetails> {
        override fun createFromParcel(parcel: Parcel): DWSBreachDetails {
            // This mirrors the order of writeToParcel. Only remediationInfo may come back null,
            // and BreachType.valueOf throws if the stored name matches no constant.
            return DWSBreachDetails(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable<RemediationInfo>(DWSBreachDetails::class.java.classLoader),
                parcel.readParcelable<BreachDetails>(DWSBreachDetails::class.java.classLoader)!!,
                BreachType.valueOf(parcel.readString()!!),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<DWSBreachDetails?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(emailId)
        out.writeString(assetPublicId)
        out.writeParcelable(remediationInfo, flags)
        out.writeParcelable(breachDetails, flags)
        out.writeString(breachType.name)
        // Booleans are parcelled as 1 or 0, and any non-zero value is read back as true.
        out.writeInt(if (isRemediate) 1 else 0)
    }
}
