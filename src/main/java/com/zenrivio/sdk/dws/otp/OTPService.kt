/*
 * Declares a service for requesting, resending and verifying one-time codes, along with the
 * request, response and listener types those calls use. A caller builds an OTPRequest from a
 * claim, a scope/flow property and a transaction key, and passes it with an OTPRequestListener,
 * which receives a RequestOTPResponse holding a key plus expiry and resend limits. Verification
 * takes an OTPVerifyRequest whose OTPSecrets pair a transaction key with the entered code, and its
 * listener receives a VerifyOTPResponse. The response classes implement Parcelable by hand, so
 * each CREATOR must read fields in exactly the order writeToParcel wrote them.
 */
package com.zenrivio.sdk.dws.otp

import android.os.Parcel
import android.os.Parcelable
import com.zenrivio.sdk.dws.DWSService

interface OTPService : DWSService {
    /**
     * This function is used to request OTP calls to provider based on the type of claim.
     * Supported claims for OTP-email or otp-phone.
     */
    fun requestOTP(otpRequest: OTPRequest, otpRequestListener: OTPRequestListener)

    /**
     * This function is used to request resend OTP calls to provider based on the type of claim.
     * Supported claims for OTP-email or otp-phone.
     */
    fun resendOTP(otpRequest: OTPRequest, otpRequestListener: OTPRequestListener)

    /**
     * This function is used to verify OTP based on the type of claim.
     * Supported claims for OTP-email or otp-phone.
     */
    fun verifyOTP(otpVerifyRequest: OTPVerifyRequest, otpVerifiedListener: OTPVerifiedListener)

    enum class Scope(val value: String) {
        Verified("verified")
    }

    data class OTPExpiry(val expiryInMinutes: Int, val regenAfterSeconds: Int) :
        Parcelable {
        override fun describeContents(): Int = 0
        /**
         * Fields go out in declaration order; the read side must match, because a parcel carries
         * no field names and a mismatch silently swaps values.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(expiryInMinutes)
            dest.writeInt(regenAfterSeconds)
        }

        companion object CREATOR : Parcelable.Creator<OTPExpiry> {
            override fun createFromParcel(parcel: Parcel): OTPExpiry {
                // Kotlin evaluates arguments left to right, so the first readInt fills
                // expiryInMinutes and the second fills regenAfterSeconds, mirroring the writes.
                return OTPExpiry(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<OTPExpiry?> {
                // Each slot starts as null, matching the nullable element type that
                // Parcelable.Creator.newArray declares.
                return Array(size) { null }
            }
        }
    }

    data class OTPResendProperty(
        val verifyAttemptsRemaining: Int,
        val resendRemaining: Int,
        val resendAfterSeconds: Int
    ) :
        Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(verifyAttemptsRemaining)
            dest.writeInt(resendRemaining)
            dest.writeInt(resendAfterSeconds)
        }

        companion object CREATOR : Parcelable.Creator<OTPResendProperty> {
            override fun createFromParcel(parcel: Parcel): OTPResendProperty {
                // The three reads fill verifyAttemptsRemaining, resendRemaining and
                // resendAfterSeconds in turn, the same order writeToParcel uses.
                return OTPResendProperty(parcel.readInt(), parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<OTPResendProperty?> {
                return Array(size) { null }
            }
        }
    }

    data class RequestOTPResponse(
        val transactionKey: String,
        val otpExpiry: OTPExpiry,
        val otpResendProperty: OTPResendProperty
    ) :
        Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(transactionKey)
            // Nested objects are written inline through their own writeToParcel rather than with
            // writeParcelable, so no class marker precedes them and createFromParcel must call the
            // nested creators directly in the same order.
            otpExpiry.writeToParcel(dest, flags)
            otpResendProperty.writeToParcel(dest, flags)
        }

        companion object CREATOR : Parcelable.Creator<RequestOTPResponse> {
            override fun createFromParcel(parcel: Parcel): RequestOTPResponse? {
                // readString()!! throws NullPointerException if the string read back is null;
                // writeString always receives the non-null transactionKey, so this holds while
                // reads stay aligned with writes.
                return RequestOTPResponse(
                    parcel.readString()!!,
                    OTPExpiry.createFromParcel(parcel),
                    OTPResendProperty.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<RequestOTPResponse?> {
                return Array(size) { null }
            }
        }
    }

    data class VerifyOTPResponse(val accessToken: String, val accessTokenTtl: Int, val expiresIn: Int) :
        Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(accessToken)
            dest.writeInt(accessTokenTtl)
            dest.writeInt(expiresIn)
        }

        companion object CREATOR : Parcelable.Creator<VerifyOTPResponse> {
            override fun createFromParcel(parcel: Parcel): VerifyOTPResponse? {
                // The token string is read first, then the two ints in written order:
                // accessTokenTtl, then expiresIn.
                return VerifyOTPResponse(parcel.readString()!!, parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<VerifyOTPResponse?> {
                return Array(size) { null }
            }
        }
    }

    data class OTPClaim(val email: String? = null, val phoneNumber: String? = null)
    data class OTPProperty(val scope: Scope, val flow: String)
    data class OTPSecrets(val transactionKey: String, val otpCode: String)
    data class OTPRequest(
        val claim: OTPClaim,
        val otpProperty: OTPProperty,
        val transactionKey: String
    )

    data class OTPVerifyRequest(
        val claim: OTPClaim,
        val otpProperty: OTPProperty,
        val otpSecrets: OTPSecrets
    )

    interface OTPRequestListener : DWSService.BaseListener {
        fun onSuccess(otpResponse: RequestOTPResponse)
    }

    interface OTPVerifiedListener : DWSService.BaseListener {
        fun onSuccess(otpResponse: VerifyOTPResponse)
    }
}
