package com.zenrivio.sdk.framework.builder

import android.content.Context
import org.json.JSONObject

/**
 * Base of the builders that set an SDK up from its SdkBuilderConfig.
 */
abstract class BaseSdkBuilder {
    /** The settings read by loadConfig. */
    var config: JSONObject? = null
        private set

    /**
     * Reads the config's raw JSON resource. False when there is no config, or the file is
     * encrypted (no key is held here) or unreadable.
     */
    fun loadConfig(context: Context, builderConfig: SdkBuilderConfig?): Boolean {
        if (builderConfig == null || builderConfig.isConfigFileEncrypted) {
            return false
        }
        if (builderConfig.configFileRawId == 0) {
            config = JSONObject()
            return true
        }
        return try {
            val text = context.resources.openRawResource(builderConfig.configFileRawId).bufferedReader().use { it.readText() }
            config = JSONObject(text).optJSONObject(builderConfig.sdkConfigKey) ?: JSONObject()
            true
        } catch (e: Exception) {
            false
        }
    }
}
