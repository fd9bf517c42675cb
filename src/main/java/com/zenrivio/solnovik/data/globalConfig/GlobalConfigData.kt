/*
 * Global settings shared by the configuration, alongside flags and names.
 */
package com.zenrivio.solnovik.data.globalConfig

data class GlobalConfigData (
        var profiles : HashMap<String , HashMap<String, Int>>? ,
        var allowDebug : Boolean,
        var salt : String,
        var productName : String ,
        var rogueProfile : String
)
