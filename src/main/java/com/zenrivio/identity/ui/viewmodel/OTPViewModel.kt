package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.RequestOTPResponse
import com.zenrivio.identity.data.network.IdentityTokenProvider
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.einstein.network.Status
import com.zenrivio.sdk.dws.builder.DWSBuilder
import com.zenrivio.sdk.dws.otp.OTPService

/**
 * Asks for the one-time codes that prove an email or phone belongs to the user. Answers are
 * Bundles: "status", and "transaction_id" on success or "error_code"/"error_msg" on failure.
 */
class OTPViewModel(application: Application, private val breachRepository: BreachDetailsRepository) :
    AndroidViewModel(application) {

    constructor(application: Application) : this(application, BreachDetailsRepository(application))

    val requestOtpResult = MutableLiveData<Bundle>()
    val resendOtpResult = MutableLiveData<Bundle>()

    private val otpService: OTPService
        get() = DWSBuilder.getInstance(getApplication(), IdentityTokenProvider(getApplication())).getOTPService()

    /**
     * Sends a code to the email or phone; with the transactionId of an earlier code it is sent
     * again for that transaction (answered on resendOtpResult).
     */
    fun requestOtp(assetType: AssetType, value: String, redirectContext: String?, transactionId: String?) {
        send(assetType, value, redirectContext ?: OTPFlow.ADD_ASSET.value, transactionId)
    }

    /** Sends the code that lets the owner see private breach details. */
    fun requestPiiOtp(assetType: AssetType, email: String, redirectContext: String = OTPFlow.SHOW_PII.value,
                      transactionId: String? = null) {
        send(assetType, email, redirectContext, transactionId)
    }

    /** Asks the identity API for the code that unlocks one breach's private details. */
    fun requestBreachOtp(breachRefId: String, assetType: AssetType, email: String, assetPublicId: String) {
        breachRepository.requestPrivateBreachOtp(breachRefId, assetPublicId) { bundle ->
            if (DataMapper().isSuccess(bundle)) {
                val response = Gson().fromJson(bundle.getString("response"), RequestOTPResponse::class.java)
                requestOtpResult.postValue(success(response.transactionKey))
            } else {
                requestOtpResult.postValue(bundle)
            }
        }
    }

    private fun send(assetType: AssetType, value: String, flow: String, transactionId: String?) {
        val claim = if (assetType == AssetType.PHONE) OTPService.OTPClaim(phoneNumber = value)
        else OTPService.OTPClaim(email = value)
        val resend = !transactionId.isNullOrEmpty()
        val request = OTPService.OTPRequest(claim, OTPService.OTPProperty(OTPService.Scope.Verified, flow),
            transactionId ?: "")
        val target = if (resend) resendOtpResult else requestOtpResult
        val listener = object : OTPService.OTPRequestListener {
            override fun onSuccess(otpResponse: OTPService.RequestOTPResponse) {
                target.postValue(success(otpResponse.transactionKey))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                val bundle = Bundle()
                bundle.putString("status", Status.FAILURE.name)
                bundle.putString("error_code", errorCode.toString())
                bundle.putString("error_msg", errorMessage)
                target.postValue(bundle)
            }
        }
        if (resend) otpService.resendOTP(request, listener) else otpService.requestOTP(request, listener)
    }

    private fun success(transactionId: String): Bundle {
        val bundle = Bundle()
        bundle.putString("status", Status.SUCCESS.name)
        bundle.putString("transaction_id", transactionId)
        return bundle
    }
}
