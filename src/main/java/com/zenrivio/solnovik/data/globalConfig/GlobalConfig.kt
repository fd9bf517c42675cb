/*
 * Pairs a version string with the GlobalConfigData it labels.
 */
package com.zenrivio.solnovik.data.globalConfig

data class GlobalConfig (
        var version : String,
        var data : GlobalConfigData
)
