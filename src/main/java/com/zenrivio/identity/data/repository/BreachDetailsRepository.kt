package com.zenrivio.identity.data.repository

import android.content.Context
import android.os.Bundle
import com.zenrivio.dws.einstein.data.BreachDetailRequest
import com.zenrivio.dws.einstein.data.PrivateBreachOTPRequest
import com.zenrivio.dws.einstein.data.RemediationRequest
import com.zenrivio.identity.data.network.IdentityNetwork
import com.zenrivio.identity.einstein.data.DataMapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Breaches of the monitored items on the identity API: the history, one breach's details, the
 * private details behind a code, and remediation. Answers are DataMapper Bundles.
 */
class BreachDetailsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val mapper = DataMapper()

    companion object {
        /** Breach details already fetched, by asset key and breach key. */
        private val cache = java.util.concurrent.ConcurrentHashMap<String, Bundle>()
    }

    private fun <T> Call<T>.deliver(result: (Bundle) -> Unit) {
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) = result(mapper.toBundle(response))
            override fun onFailure(call: Call<T>, t: Throwable) = result(mapper.toBundle(t))
        })
    }

    private fun api() = IdentityNetwork.einsteinApi(appContext)

    private fun locale() = Locale.getDefault().toLanguageTag()

    fun getBreachHistory(page: Int, result: (Bundle) -> Unit) {
        api().getBreachHistory(page.toString()).deliver(result)
    }

    /** One breach's details, fetched once and then answered from the cache. */
    fun getBreachDetail(assetKey: String, breachKey: String, result: (Bundle) -> Unit) {
        val cached = cache["$assetKey|$breachKey"]
        if (cached != null) {
            result(cached)
            return
        }
        api().getBreachDetail(breachKey, assetKey, locale()).deliver { bundle ->
            if (mapper.isSuccess(bundle)) cache["$assetKey|$breachKey"] = bundle
            result(bundle)
        }
    }

    /** Drops the cached details of an asset's breaches (its value changed). */
    fun clearBreachDetails(assetKey: String) {
        cache.keys.removeAll { it.startsWith("$assetKey|") }
    }

    /** Sends the code that unlocks a breach's private details to the item's owner. */
    fun requestPrivateBreachOtp(breachRefId: String, assetPublicId: String, result: (Bundle) -> Unit) {
        api().requestOTPForPrivateBreach(PrivateBreachOTPRequest(breachRefId, assetPublicId, locale())).deliver(result)
    }

    fun getPrivateBreachDetail(breachRefId: String, assetPublicId: String, transactionKey: String,
                               otpAccessToken: String, result: (Bundle) -> Unit) {
        api().getPrivateBreachDetail(BreachDetailRequest(breachRefId, assetPublicId, locale(), transactionKey,
            otpAccessToken)).deliver(result)
    }

    fun remediate(assetKey: String, breachKey: String, status: Int, result: (Bundle) -> Unit) {
        api().remediateBreach(RemediationRequest(breachKey, assetKey, status)).deliver(result)
    }

    fun getBreachCount(value: String, assetType: String, result: (Bundle) -> Unit) {
        api().getBreachCount(com.zenrivio.dws.einstein.data.BreachCountRequest(value, assetType)).deliver(result)
    }
}
