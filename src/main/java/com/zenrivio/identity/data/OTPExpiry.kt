/*
 * Holds an OTP's expiry in minutes and its regeneration delay in seconds, and flattens them into a
 * Parcel as two ints.
 */
package com.zenrivio.identity.data

import android.os.Parcel
import android.os.Parcelable

data class OTPExpiry(
    val expiryInMinutes: Int,
    val regenAfterSeconds: Int
) :Parcelable{

    override fun describeContents(): Int = 0

    /**
     * The write order, expiry then regen delay, must match the read order in createFromParcel,
     * because RequestOTPResponse writes and reads this object inline.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(expiryInMinutes)
        writeInt(regenAfterSeconds)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OTPExpiry> = object : Parcelable.Creator<OTPExpiry> {
            override fun createFromParcel(source: Parcel): OTPExpiry =
                OTPExpiry(source.readInt(), source.readInt())
            override fun newArray(size: Int): Array<OTPExpiry?> = arrayOfNulls(size)
        }
    }
}
