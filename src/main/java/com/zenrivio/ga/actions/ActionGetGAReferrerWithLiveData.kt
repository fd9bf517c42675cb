/*
 * Reads the stored referrer details and posts them in a Bundle to the action's LiveData, without
 * triggering a fetch. Injection in run happens before the read, because the manager field is
 * lateinit.
 */
package com.zenrivio.ga.actions

import android.app.Application
import android.os.Bundle
import com.android.mcafee.eventsbus.events.android.EventWithLiveData
import com.android.mcafee.sdk.eventbus.actions.AndroidActionASyncWithLiveData
import com.zenrivio.android.debug.McLog
import com.zenrivio.ga.dagger.GAComponentProvider
import com.zenrivio.ga.fw.GAReferrerManager
import javax.inject.Inject

internal class ActionGetGAReferrerWithLiveData(application: Application, event: EventWithLiveData) :
        AndroidActionASyncWithLiveData(application, event) {

    @Inject
    lateinit var mGAManager: GAReferrerManager

    companion object {
        private const val TAG = "ActionFetchGAReferrerLD"
    }

    private fun postStoredReferrer() {
        McLog.d(TAG, "getGAReferrer invoked")
        val storedData = mGAManager.getStoredGAReferrerDetails()?.toString() ?: ""
        McLog.d(TAG, "getGAReferrer sending $storedData")

        // Only the ga_referrer_details key is set, with no is_success flag. An empty string is the
        // only sign that nothing was stored.
        val rsp = Bundle()
        rsp.putString("ga_referrer_details", storedData)
        liveData.postValue(rsp)
    }

    override fun run() {
        super.run()
        (application as GAComponentProvider).gaComponent.inject(this)
        McLog.d(TAG, "Get GA Referrer invoked")
        postStoredReferrer()
    }
}
