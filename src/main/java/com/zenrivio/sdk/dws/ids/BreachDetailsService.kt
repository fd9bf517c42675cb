/*
 * Declares a breach lookup API as an interface: each operation takes an immutable request data
 * class and a listener, and reports its result through the listener's typed onSuccess instead of a
 * return value. Requests bundle either a Claim (a value with its Type) or a ClaimByReference with
 * an APIHeaderContext, and some also carry credentials. BreachCountResponse and PageReference
 * implement Parcelable so they can be written to and rebuilt from an Android Parcel. A
 * PageReference can be passed back into a later list request.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

import com.zenrivio.sdk.dws.DWSService

interface BreachDetailsService : DWSService {

    data class APIHeaderContext(
        val traceId: String,
        val clientContext: String?
    )

    /**
     * Each constant holds the string form of its claim kind in typeAsString, which can differ from
     * the constant name; for example, BREACH_REF_Id maps to "BreachRefId".
     */
    enum class Type(val typeAsString: String) {
        EMAIL("email"),
        BREACH_REF_Id("BreachRefId"),
        PHONE("phone")
    }

    data class Claim(val value: String, val type: Type)

    data class Authentication(val token: String, val transactionId: String)

    /**
     * pageReference defaults to null, so callers can leave it out.
     */
    data class UserBreachesRequest(
        val claim: Claim,
        val authorization: Authentication,
        val apiHeaderContext: APIHeaderContext,
        val pageReference: PageReference? = null
    )

    data class BreachCountRequest(
        val claim: Claim,
        val apiHeaderContext: APIHeaderContext
    )

    data class BasicUserBreachCountRequest(
        val claim: Claim,
        val jwtToken: String,
        val apiHeaderContext: APIHeaderContext
    )

    data class ClaimByReference(
        val breachRefId: String,
        val assetPublicId: String
    )

    data class AccountBreachesRequest(
        val pageReference: PageReference?,
        val apiHeaderContext: APIHeaderContext
    )

    data class BreachCountResponse(
        val responseHeader: ResponseHeader,
        val totalBreaches: Int
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The header is written before the count, and createFromParcel reads them back in that
         * same order; changing the order on only one side would misread the parcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(responseHeader, flags)
            parcel.writeInt(totalBreaches)
        }

        companion object CREATOR : Parcelable.Creator<BreachCountResponse> {
            /**
             * The header is loaded with this class's class loader, and the !! throws
             * NullPointerException if the parcel yields a null header.
             */
            override fun createFromParcel(parcel: Parcel): BreachCountResponse {
                return BreachCountResponse(parcel.readParcelable(
                    BreachCountResponse::class.java.classLoader)!! ,
                    parcel.readInt())
            }

            /**
             * Returns an array of the requested size filled with nulls, as the Parcelable.Creator
             * contract requires.
             */
            override fun newArray(size: Int): Array<BreachCountResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class BreachDetailsRequest(
        val claimByReference: ClaimByReference,
        val apiHeaderContext: APIHeaderContext
    )

    data class SensitiveBreachDetailRequest(
        val claimByReference: ClaimByReference,
        val authorization: Authentication,
        val apiHeaderContext: APIHeaderContext
    )

    data class PageReference(val pageReference : String) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(pageReference)
        }

        companion object CREATOR : Parcelable.Creator<PageReference> {
            override fun createFromParcel(parcel: Parcel): PageReference {
                // Reads back the single string written by writeToParcel; the !! throws if the
                // parcel holds a null string at this position.
                return PageReference(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<PageReference?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Each listener adds a typed onSuccess to DWSService.BaseListener, so one listener type fits
     * exactly one kind of response.
     */
    interface UserBreachesListener : DWSService.BaseListener {
        fun onSuccess(userBreachesResponse: UserBreachesResponse)
    }

    interface AccountBreachesListener : DWSService.BaseListener {
        fun onSuccess(accountBreachesResponse: AccountBreachesResponse)
    }

    interface BreachesCountListener : DWSService.BaseListener {
        fun onSuccess(breachCountResponse: BreachCountResponse)
    }

    interface BreachDetailsListener : DWSService.BaseListener {
        fun onSuccess(breachDetailsResponse: BreachDetailsResponse)
    }

    interface SensitiveBreachDetailsListener : DWSService.BaseListener {
        fun onSuccess(sensitiveBreachDetailsResponse: SensitiveBreachDetailsResponse)
    }

    fun getUserBreaches(
        userBreachesRequest: UserBreachesRequest,
        userBreachesListener: UserBreachesListener
    )

    fun getAccountBreaches(
        accountBreachesRequest: AccountBreachesRequest,
        accountBreachesListener: AccountBreachesListener
    )

    fun getBreachCount(
        breachCountRequest: BreachCountRequest,
        breachCountListener: BreachesCountListener
    )

    /**
     * Unlike getBreachCount, this request carries a raw jwtToken, but it reports through the same
     * BreachesCountListener and BreachCountResponse.
     */
    fun getBreachCountForBasicUser(
        basicUserbreachCountRequest: BasicUserBreachCountRequest,
        breachCountListener: BreachesCountListener
    )

    fun getBreachDetails(
        breachDetailsRequest: BreachDetailsRequest,
        breachDetailsListener: BreachDetailsListener
    )

    /**
     * Unlike getBreachDetails, this request also requires an Authentication next to the
     * ClaimByReference.
     */
    fun getSensitiveBreachDetails(
        sensitiveBreachDetailRequest: SensitiveBreachDetailRequest,
        sensitiveBreachDetailsListener: SensitiveBreachDetailsListener
    )

    fun getRemediateService(): RemediateService
}
