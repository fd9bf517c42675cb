/*
 * Runs as an asynchronous action that asks the injected referrer manager to fetch the referrer,
 * then only logs the outcome. run first calls the base run, then injects dependencies through the
 * Application's component, and fetches last. The manager field is lateinit, so reading it before
 * injection throws. The cast also requires the Application to implement GAComponentProvider.
 */
package com.zenrivio.ga.actions

import android.app.Application
import com.android.mcafee.eventsbus.Event
import com.android.mcafee.eventsbus.actions.android.AndroidActionASync
import com.zenrivio.android.debug.McLog
import com.zenrivio.ga.dagger.GAComponentProvider
import com.zenrivio.ga.fw.GAReferrerDetail
import com.zenrivio.ga.fw.GAReferrerListener
import com.zenrivio.ga.fw.GAReferrerManager
import javax.inject.Inject

/**
 * Fetch GA Referrer
 */
internal class ActionFetchGAReferrer(application: Application, event: Event) : AndroidActionASync(application, event) {

    @Inject
    lateinit var mGAManager: GAReferrerManager

    companion object {
        private const val TAG = "ActionFetchGAReferrer"
    }

    private fun fetchReferrer() {
        McLog.d(TAG, "fetchGAReferrer invoked")
        // Neither callback stores or publishes anything. The success detail or failure code is
        // written only to the debug log.
        mGAManager.fetchGAReferrer(application, object : GAReferrerListener {
            override fun onGAFetchFailed(referralCode: GAReferrerListener.ReferralCode) {
                McLog.d(TAG, "onGAFetchFailed ${referralCode.name}")
            }

            override fun onGAReferrerCompleted(gaReferrerDetail: GAReferrerDetail?) {
                McLog.d(TAG, "onGAReferrerCompleted ${gaReferrerDetail.toString()}")
            }
        })
    }

    override fun run() {
        super.run()
        (application as GAComponentProvider).gaComponent.inject(this)
        McLog.d(TAG,"Fetch GA Referrer")
        fetchReferrer()
    }
}
