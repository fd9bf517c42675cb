package com.zenrivio.sdk.framework.builder

/**
 * Where an SDK's settings come from: a raw JSON resource (0 for none), read under sdkConfigKey.
 */
open class SdkBuilderConfig(
    val isConfigFileEncrypted: Boolean,
    val configFileRawId: Int,
    val sdkConfigKey: String
)
