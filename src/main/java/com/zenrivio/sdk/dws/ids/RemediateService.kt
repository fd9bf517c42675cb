/*
 * Declares the remediation call: a caller builds a RemediateRequest and passes it with a
 * RemediateListener to remediate, whose onSuccess receives a RemediateResponse. The response only
 * wraps a ResponseHeader, which lets it travel through a Parcel.
 */
package com.zenrivio.sdk.dws.ids

import android.os.Parcel
import android.os.Parcelable

import com.zenrivio.sdk.dws.DWSService

interface RemediateService:DWSService {
    /**
     * apiVersion defaults to 1 when the caller leaves it out.
     */
    data class RemediateRequest(
        val claimByReference: BreachDetailsService.ClaimByReference,
        val remediationAttribute: RemediationAttribute,
        val apiHeaderContext: BreachDetailsService.APIHeaderContext,
        val apiVersion: Int = 1,
    )

    data class RemediateResponse(val responseHeader: ResponseHeader) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(responseHeader, flags)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<RemediateResponse> {
            /**
             * The header was written with writeParcelable, so it is read back with a class loader;
             * the !! throws if the parcel held null in its place.
             */
            override fun createFromParcel(parcel: Parcel) =
                RemediateResponse(parcel.readParcelable(RemediateResponse::class.java.classLoader)!!)

            override fun newArray(i: Int): Array<RemediateResponse?> = arrayOfNulls(i)
        }
    }

    data class RemediationAttribute(
        val remediationKey: String,
        val remediationStatus: Int,
    )

    /**
     * Pairs each state with an Int code, for example ACTED.value is 2, the same type
     * remediationStatus holds.
     */
    enum class Status(val value: Int) {
        NOT_ACTED(0),
        SHOWN(1),
        ACTED(2)
    }

    /**
     * [RemediateListener] is an interface for remediate API success or failure callback.
     */
    interface RemediateListener : DWSService.BaseListener {
        fun onSuccess(remediateResponse: RemediateResponse)
    }

    /**
     * Public method for remediation
     *
     * @param remediateRequest, remediateListener
     */
    fun remediate(remediateRequest: RemediateRequest, remediateListener: RemediateListener)
}
