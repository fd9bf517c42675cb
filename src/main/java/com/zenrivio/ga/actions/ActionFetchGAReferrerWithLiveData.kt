/*
 * Fetches the GA referrer through GAReferrerManager and posts the outcome as a Bundle to the
 * event's LiveData. run injects mGAManager from the application's GA component first, then starts
 * the fetch. The listener answers with is_success false and failure_reason set to the ReferralCode
 * name, or with is_success true and ga_referrer_details.
 */
package com.zenrivio.ga.actions

import android.app.Application
import android.os.Bundle
import com.android.mcafee.eventsbus.events.android.EventWithLiveData
import com.android.mcafee.sdk.eventbus.actions.AndroidActionASyncWithLiveData
import com.zenrivio.android.debug.McLog
import com.zenrivio.ga.dagger.GAComponentProvider
import com.zenrivio.ga.fw.GAReferrerDetail
import com.zenrivio.ga.fw.GAReferrerListener
import com.zenrivio.ga.fw.GAReferrerManager
import javax.inject.Inject

class ActionFetchGAReferrerWithLiveData(application: Application, event: EventWithLiveData) :
        AndroidActionASyncWithLiveData(application, event) {

    /**
     * Only the inject call in run sets this; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var mGAManager: GAReferrerManager

    companion object {
        private const val TAG = "ActionFetchGAReferrerLD"
    }

    private fun fetchReferrerAndPublish() {
        McLog.d(TAG, "fetchGAReferrer invoked")
        mGAManager.fetchGAReferrer(application,object : GAReferrerListener {
            override fun onGAFetchFailed(referralCode: GAReferrerListener.ReferralCode) {
                McLog.d(TAG,"onGAFetchFailed Publishing failure ${referralCode.name}")
                val rsp = Bundle()
                rsp.putBoolean("is_success", false)
                rsp.putString("failure_reason", referralCode.name)

                // postValue may be called from any thread; the value reaches observers later on
                // the main thread, and only the latest of several quick posts is kept.
                liveData.postValue(rsp)
            }

            override fun onGAReferrerCompleted(gaReferrerDetail: GAReferrerDetail?) {
                // This log line still prints "null" for a null detail.
                McLog.d(TAG, "onGAReferrerCompleted Publishing data :${gaReferrerDetail.toString()}")
                val rsp = Bundle()
                rsp.putBoolean("is_success", true)
                // gaReferrerDetail is nullable, and toString on null gives "null". A null detail
                // is therefore sent as an empty string, as ActionGetGAReferrerWithLiveData sends
                // when no details are stored, rather than the text "null".
                rsp.putString("ga_referrer_details", gaReferrerDetail?.toString() ?: "")

                liveData.postValue(rsp)
            }
        })
    }

    override fun run() {
        super.run()
        (application as GAComponentProvider).gaComponent.inject(this)
        McLog.d(TAG, "Fetch GA Referrer")
        fetchReferrerAndPublish()
    }
}
