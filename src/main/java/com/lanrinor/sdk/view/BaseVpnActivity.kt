/*
 * Abstract activity base that creates a VpnClientBuilder in onCreate and builds a VpnClient from a
 * partner name, hostname and SPKI pins. It also supplies empty default bodies for three
 * PolarCallback methods. getClient depends on onCreate having run first, because builder is
 * lateinit and reading it earlier throws.
 */
package com.lanrinor.sdk.view

import android.app.Activity
import android.os.Bundle
import androidx.annotation.CallSuper
import com.lanrinor.sdk.client.VpnClient
import com.lanrinor.sdk.client.VpnClientBuilder
import com.lanrinor.sdk.model.UserInfo

abstract class BaseVpnActivity : Activity(), PolarCallback {

    protected lateinit var builder: VpnClientBuilder
    private lateinit var client: VpnClient

    fun getClient(
        partnerName: String,
        hostname: String,
        vararg spkiPins: String
    ): VpnClient {
        if (partnerName.contains("://")) {
            throw IllegalArgumentException("Partner name cannot be URL/URI, please use A-Za-z")
        }
        client = builder.setHostname(hostname, *spkiPins)
            .setPartnerName(partnerName)
            .build()
        return client
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // javaClass is the runtime subclass, so the concrete activity is the one registered as the
        // config activity.
        builder =
            VpnClientBuilder(this).setConfigActivity(javaClass)
    }

    override fun onNeedsVpnPermission() {

    }

    override fun onUserInfo(userInfo: UserInfo) {

    }

    override fun onPlanChangeRequested() {

    }
}
