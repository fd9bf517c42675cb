/*
 * Parses global configuration JSON into a GlobalConfig with plain Gson reflection and no custom
 * adapters, and holds the result for getData. Unlike the other providers here, both isValid
 * overloads log the exception message through AnalyticsLogging before returning false. getData
 * throws until one isValid call has succeeded.
 */
package com.zenrivio.solnovik.jsonconfig

import com.google.gson.GsonBuilder
import com.zenrivio.solnovik.data.IDataProvider
import com.zenrivio.solnovik.data.globalConfig.GlobalConfig
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import java.io.InputStreamReader

class GlobalConfigDataProvider : IDataProvider<GlobalConfig>{

    private val TAG = GlobalConfigDataProvider::class.java.simpleName
    private lateinit var globalConfig: GlobalConfig

    /**
     * It shares the data items provider's builder method name, but this one registers no type
     * adapters and only sets pretty printing.
     */
    private fun getDataItemBuilder(): GsonBuilder {
        val builder = GsonBuilder().apply{
            setPrettyPrinting()
        }
        return builder
    }

    override fun isValid(dataSource: String): Boolean {
        try{
            val builder = getDataItemBuilder()
            var gson = builder.create()
            globalConfig = gson.fromJson<GlobalConfig>(dataSource,GlobalConfig::class.java)
            return true
        }catch (e:Exception){
            e.message?.let {
                AnalyticsLogging.e(TAG, it)
            }
        }
        return false
    }

    override fun isValid(dataSource: InputStreamReader): Boolean {
        try{
            val builder = getDataItemBuilder()
            var gson = builder.create()
            globalConfig = gson.fromJson<GlobalConfig>(dataSource,GlobalConfig::class.java)
            return true
        }catch (e:Exception){
            e.message?.let {
                AnalyticsLogging.e(TAG, it)
            }
        }
        return false
    }

    override fun getData(): GlobalConfig {
        return globalConfig
    }

    override fun getFileName(): String {
        return "global_config.json"
    }
}
