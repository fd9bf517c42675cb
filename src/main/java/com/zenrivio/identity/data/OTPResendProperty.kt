/*
 * Holds how many verify attempts and resends remain and how many seconds to wait before a resend,
 * and parcels them as three ints.
 */
package com.zenrivio.identity.data

import android.os.Parcel
import android.os.Parcelable

data class OTPResendProperty(
    val verifyAttemptsRemaining: Int,
    val resendRemaining: Int,
    val resendAfterSeconds: Int
):Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The three ints carry no tags, so createFromParcel must read them back in exactly this order;
     * reordering either side silently swaps values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest){
        writeInt(verifyAttemptsRemaining)
        writeInt(resendRemaining)
        writeInt(resendAfterSeconds)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OTPResendProperty> = object : Parcelable.Creator<OTPResendProperty> {
            override fun createFromParcel(source: Parcel): OTPResendProperty =
                OTPResendProperty(source.readInt(), source.readInt(), source.readInt())
            override fun newArray(size: Int): Array<OTPResendProperty?> = arrayOfNulls(size)
        }
    }
}
