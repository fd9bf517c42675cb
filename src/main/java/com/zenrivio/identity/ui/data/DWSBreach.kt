/*
 * Holds one breach for an email asset, with its breach info, optional remediation info, category
 * and remediation flag, and makes it Parcelable by hand. writeToParcel and createFromParcel must
 * keep the same field order. The category travels as its enum name and the flag as 1 or 0.
 */
package com.zenrivio.identity.ui.data

import android.os.Parcel
import android.os.Parcelable

import com.zenrivio.sdk.dws.ids.BreachInfo
import com.zenrivio.sdk.dws.ids.RemediationInfo

data class DWSBreach(
    val emailId: String,
    val assetPublicId: String,
    var breachInfo: BreachInfo,
    var remediationInfo: RemediationInfo?,
    val breachType: BreachType,
    var isRemediate: Boolean
) :
    Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DWSBreach> = BreachParcelCreator()
    }

    private class BreachParcelCreator : Parcelable.Creator<DWSBreach> {
        override fun createFromParcel(parcel: Parcel): DWSBreach {
            // Fields are read in exactly the order writeToParcel wrote them. A null string or null
            // breach info, or a category name that matches no constant, throws here.
            return DWSBreach(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable<BreachInfo>(DWSBreach::class.java.classLoader)!!,
                parcel.readParcelable<RemediationInfo>(DWSBreach::class.java.classLoader),
                BreachType.valueOf(parcel.readString()!!),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<DWSBreach?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(emailId)
        out.writeString(assetPublicId)
        out.writeParcelable(breachInfo, flags)
        out.writeParcelable(remediationInfo, flags)
        out.writeString(breachType.name)
        out.writeInt(if (isRemediate) 1 else 0)
    }
}
