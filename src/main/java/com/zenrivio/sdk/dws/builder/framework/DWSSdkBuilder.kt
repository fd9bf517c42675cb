/*
 * Loads the DWS config through the base builder and fails loudly when loading does not succeed.
 */
package com.zenrivio.sdk.dws.builder.framework

import android.content.Context
import com.zenrivio.sdk.dws.debug.DWSLogger
import com.zenrivio.sdk.framework.builder.BaseSdkBuilder

/**
 * Responsible for initializing DWS
 */
class DWSSdkBuilder(
    private val mContext: Context,
    private val mDWSBuilderConfig: DWSBuilderConfig?
) :
    BaseSdkBuilder() {

    companion object {
        private const val TAG = "DWS.SdkBuilder"
    }

    fun init() {
        val isConfigLoaded = loadConfig(mContext, mDWSBuilderConfig)

        DWSLogger.d(TAG, "init() isConfigLoaded : " + isConfigLoaded)

        // A failed load surfaces as an IllegalArgumentException, so callers of init get an
        // exception, not a flag.
        if(!isConfigLoaded) {
            throw IllegalArgumentException("DWS Config initialization failed.")
        }
    }
}
