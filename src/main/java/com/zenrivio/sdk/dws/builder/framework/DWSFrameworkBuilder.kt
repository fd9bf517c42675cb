/*
 * Hooks DWS into the app framework: getComposites returns the shared DWSManager and, when the sdk
 * builder service is a registry, registers a DWSSdkBuilder built from the same DWSBuilderConfig.
 */
package com.zenrivio.sdk.dws.builder.framework

import android.content.Context
import android.util.AttributeSet
import com.zenrivio.android.framework.AppFramework
import com.zenrivio.android.framework.FrameworkBuilder
import com.zenrivio.android.sdk.builder.SdkBuilderRegistry
import com.zenrivio.identity.data.network.IdentityTokenProvider
import com.zenrivio.sdk.dws.builder.DWSBuilder
import com.zenrivio.sdk.framework.manager.SdkBuilderManager

/**
 * Responsible for creating DWS-Manager object, SdkBuilder
 */
class DWSFrameworkBuilder(
    private val mContext: Context,
    private val mDWSBuilderConfig: DWSBuilderConfig
) :
    FrameworkBuilder {

    /** The framework list's item: the identity token service provides the access tokens. */
    constructor(context: Context, attrs: AttributeSet?) :
            this(context, DWSBuilderConfig(false, 0, "dws", IdentityTokenProvider(context)))

    companion object {
        const val NAME: String = "dwsservice.fwbuilder"
    }

    /**
     * The argument is ignored; the same NAME is returned for any name.
     */
    override fun getServiceName(name: String): String {
        return NAME
    }

    override fun getComposites(): Collection<Any> {
        val list = mutableListOf<Any>()
        // DWSBuilder keeps one manager, so the config's token provider only matters if this call
        // creates it.
        list.add(DWSBuilder.getInstance(mContext, mDWSBuilderConfig.accessTokenProvider))

        val service = AppFramework.getInstance(mContext)
            .getService("mfe.sdkbuilder") as SdkBuilderManager?
        if (service is SdkBuilderRegistry) {
            // A new builder is registered on each call to getComposites.
            val sdkBuilder = DWSSdkBuilder(mContext, mDWSBuilderConfig)
            (service as SdkBuilderRegistry).addSdkBuilder(sdkBuilder)
        }

        return list
    }
}
