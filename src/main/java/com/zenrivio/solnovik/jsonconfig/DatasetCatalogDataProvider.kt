/*
 * Reads dataset catalog JSON into a DatasetCatalog through Gson with DatasetCatalogDeserializer
 * registered, and caches it for getData. isValid parses from a String or a reader and reports
 * success as a Boolean. Only the reader overload logs a failure message through AnalyticsLogging.
 * getData returns the cached catalog and needs an earlier successful isValid.
 */
package com.zenrivio.solnovik.jsonconfig

import com.google.gson.GsonBuilder
import com.zenrivio.solnovik.data.IDataProvider
import com.zenrivio.solnovik.data.dataset.DatasetCatalog
import com.zenrivio.solnovik.data.dataset.DatasetCatalogDeserializer
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import java.io.InputStreamReader

class DatasetCatalogDataProvider : IDataProvider<DatasetCatalog>{

    private val TAG = DatasetCatalogDataProvider::class.java.simpleName
    private lateinit var datasetCatalog: DatasetCatalog

    private fun getDataSetCatalogBuilder(): GsonBuilder {
        val builder = GsonBuilder().apply{
            registerTypeAdapter(DatasetCatalog::class.java, DatasetCatalogDeserializer())
            setPrettyPrinting()
        }
        return builder
    }

    override fun isValid(dataSource: String): Boolean {
        try{
            val builder = getDataSetCatalogBuilder()
            val gson = builder.create()
            // Any exception thrown by Gson or the deserializer lands in the catch below and
            // becomes a false result.
            datasetCatalog = gson.fromJson(dataSource,DatasetCatalog::class.java)
            return true
        }catch (e:Exception){
        }
        return false
    }

    override fun isValid(dataSource: InputStreamReader): Boolean {
        try{

            val builder = getDataSetCatalogBuilder()
            val gson = builder.create()
            datasetCatalog = gson.fromJson(dataSource,DatasetCatalog::class.java)
            return true
        }catch (e:Exception){
            // An exception whose message is null is not logged at all.
            e.message?.let {
                AnalyticsLogging.e(TAG, it)
            }
        }


        return false
    }

    override fun getData(): DatasetCatalog {
        return datasetCatalog

    }

    override fun getFileName(): String {
        return "datasets_catalog.json"
    }
}
