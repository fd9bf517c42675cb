/*
 * Bundles a transaction key with the OTP expiry and resend settings, and parcels all three into
 * one flat stream.
 */
package com.zenrivio.identity.data

import android.os.Parcel
import android.os.Parcelable

data class RequestOTPResponse(
    val transactionKey: String,
    val otpExpiry: OTPExpiry,
    val otpResendProperty: OTPResendProperty
):Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(transactionKey)
        // The nested objects are written inline with no type marker, so the matching read below
        // calls each CREATOR directly in this same order.
        otpExpiry.writeToParcel(this, flags)
        otpResendProperty.writeToParcel(this, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RequestOTPResponse> = object : Parcelable.Creator<RequestOTPResponse> {
            override fun createFromParcel(source: Parcel): RequestOTPResponse =
                RequestOTPResponse(
                    source.readString()!!,
                    OTPExpiry.CREATOR.createFromParcel(source),
                    OTPResendProperty.CREATOR.createFromParcel(source)
                )
            override fun newArray(size: Int): Array<RequestOTPResponse?> = arrayOfNulls(size)
        }
    }
}
