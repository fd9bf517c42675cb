/*
 * Reads the referrer details already held by the manager, without fetching, and publishes them as
 * an EventGAReferrerDetails event. run calls the base run and injects the manager before reading,
 * because the lateinit field is unset until then.
 */
package com.zenrivio.ga.actions

import android.app.Application
import com.android.mcafee.eventsbus.Event
import com.android.mcafee.eventsbus.actions.android.AndroidActionASync
import com.zenrivio.android.debug.McLog
import com.zenrivio.ga.dagger.GAComponentProvider
import com.zenrivio.ga.events.EventGAReferrerDetails
import com.zenrivio.ga.fw.GAReferrerManager
import javax.inject.Inject

/**
 * Publishes the stored GA Referrer
 */
internal class ActionGetGAReferrer(application: Application, event: Event) : AndroidActionASync(application, event) {

    @Inject
    lateinit var mGAManager: GAReferrerManager

    companion object {
        private const val TAG = "ActionFetchGAReferrer"
    }

    /**
     * Get the GA Referrer and Publish.
     */
    private fun publishStoredReferrer() {
        McLog.d(TAG, "getGAReferrer invoked")
        // When nothing is stored, the event carries an empty string instead of null or "null".
        val storedData = mGAManager.getStoredGAReferrerDetails()?.toString() ?: ""
        EventGAReferrerDetails(storedData).publish()
    }

    override fun run() {
        super.run()
        (application as GAComponentProvider).gaComponent.inject(this)
        McLog.d(TAG,"Get GA Referrer invoked")
        publishStoredReferrer()
    }
}
