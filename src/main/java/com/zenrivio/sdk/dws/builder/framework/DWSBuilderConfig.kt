package com.zenrivio.sdk.dws.builder.framework

import com.zenrivio.sdk.dws.auth.AccessTokenProvider
import com.zenrivio.sdk.framework.builder.SdkBuilderConfig

/**
 * Created to provide config related data to - DWSSdkbuilder and DWSFrameworkBuilder
 * We require accessTokenProvider to create DWSManager instance.
 */

class DWSBuilderConfig constructor(
    isConfigFileEncrypted: Boolean,
    configFileRawId: Int,
    sdkConfigKey: String,
    val accessTokenProvider: AccessTokenProvider
) : SdkBuilderConfig(
    isConfigFileEncrypted, configFileRawId, sdkConfigKey
)
