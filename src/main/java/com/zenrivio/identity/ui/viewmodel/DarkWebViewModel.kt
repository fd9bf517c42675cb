package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.identity.data.network.IdentityTokenProvider
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.sdk.dws.builder.DWSBuilder
import com.zenrivio.sdk.dws.otp.OTPService

/**
 * The one-time code of one e-mail account: asks for it, sends it again and checks the code the
 * user typed, against the transaction of the last code sent. A failed request answers its error
 * code and the server's message; a failed check answers the error code alone.
 */
class DarkWebViewModel(application: Application, private val account: String) : AndroidViewModel(application) {

    private val requestOtp = MutableLiveData<NetworkResponse<OTPService.RequestOTPResponse?>?>()
    private val resendOtp = MutableLiveData<NetworkResponse<OTPService.RequestOTPResponse?>?>()
    private val verifyOtp = MutableLiveData<NetworkResponse<OTPService.VerifyOTPResponse?>?>()
    private val requestProgress = MutableLiveData<Boolean>()
    private val resendProgress = MutableLiveData<Boolean>()
    private var transactionKey = ""

    private val otpService: OTPService
        get() = DWSBuilder.getInstance(getApplication(), IdentityTokenProvider(getApplication())).getOTPService()

    fun requestOtpResponse(): LiveData<NetworkResponse<OTPService.RequestOTPResponse?>?> = requestOtp

    fun resendOtpResponse(): LiveData<NetworkResponse<OTPService.RequestOTPResponse?>?> = resendOtp

    fun verifyOtpResponse(): LiveData<NetworkResponse<OTPService.VerifyOTPResponse?>?> = verifyOtp

    fun requestOtpProgress(): LiveData<Boolean> = requestProgress

    fun resendOtpProgress(): LiveData<Boolean> = resendProgress

    fun requestOtp(flow: String) {
        requestProgress.value = true
        otpService.requestOTP(OTPService.OTPRequest(claim(), OTPService.OTPProperty(OTPService.Scope.Verified, flow), ""),
            codeSent(requestOtp, requestProgress))
    }

    fun resendOtp(flow: String) {
        resendProgress.value = true
        otpService.resendOTP(OTPService.OTPRequest(claim(), OTPService.OTPProperty(OTPService.Scope.Verified, flow),
            transactionKey), codeSent(resendOtp, resendProgress))
    }

    fun verifyOtp(code: String, flow: String) {
        val request = OTPService.OTPVerifyRequest(claim(), OTPService.OTPProperty(OTPService.Scope.Verified, flow),
            OTPService.OTPSecrets(transactionKey, code))
        otpService.verifyOTP(request, object : OTPService.OTPVerifiedListener {
            override fun onSuccess(otpResponse: OTPService.VerifyOTPResponse) {
                verifyOtp.postValue(NetworkResponse.success(otpResponse))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                verifyOtp.postValue(NetworkResponse.error(errorCode.toString(), null))
            }
        })
    }

    fun trackOtpRequestEvent(email: String?, context: String, status: String, reason: String) =
        track("otp_request", email, "trigger" to context, "result" to status, "reason" to reason)

    fun trackOtpVerifyEvent(email: String?, context: String, status: String, code: String, reason: String) =
        track("otp_verify", email, "trigger" to context, "result" to status, "reason" to reason)

    private fun claim() = OTPService.OTPClaim(email = account)

    private fun codeSent(
        target: MutableLiveData<NetworkResponse<OTPService.RequestOTPResponse?>?>,
        progress: MutableLiveData<Boolean>
    ) = object : OTPService.OTPRequestListener {
        override fun onSuccess(otpResponse: OTPService.RequestOTPResponse) {
            transactionKey = otpResponse.transactionKey
            progress.postValue(false)
            target.postValue(NetworkResponse.success(otpResponse))
        }

        override fun onFailure(errorCode: Int, errorMessage: String) {
            progress.postValue(false)
            target.postValue(NetworkResponse.error("$errorCode $errorMessage".trim(), null))
        }
    }

    private fun track(event: String, email: String?, vararg fields: Pair<String, String?>) {
        IdentityAnalytics.tracker.event(getApplication(), event, mapOf("label" to email, *fields))
    }
}

/** Makes the code view model of one account. */
class DarkWebViewModelFactory(private val application: Application, private val account: String) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DarkWebViewModel(application, account) as T
}
