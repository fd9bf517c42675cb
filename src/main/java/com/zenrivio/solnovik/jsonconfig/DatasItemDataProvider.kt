/*
 * Parses data items JSON into a DataItems object with Gson, using custom deserializers for
 * DataItems and DataItemsData, and keeps the result for later reads. Each isValid overload builds
 * a fresh Gson, parses the whole source and stores the result only on success, returning whether
 * parsing worked. getData reads a lateinit field, so calling it before any successful isValid
 * throws UninitializedPropertyAccessException. getFileName names the file this provider expects.
 */
package com.zenrivio.solnovik.jsonconfig

import com.google.gson.GsonBuilder
import com.zenrivio.solnovik.data.IDataProvider
import com.zenrivio.solnovik.data.dataItems.DataItems
import com.zenrivio.solnovik.data.dataItems.DataItemsData
import com.zenrivio.solnovik.data.dataItems.DataItemsDataDeserializer
import com.zenrivio.solnovik.data.dataItems.DataItemsDeserializer
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import java.io.InputStreamReader

class DatasItemDataProvider : IDataProvider<DataItems>{

    private val TAG = DatasItemDataProvider::class.java.simpleName
    /**
     * Set only by a successful isValid; a failed parse throws before the assignment, so any
     * earlier value stays in place.
     */
    private lateinit var dataItems: DataItems

    private fun getDataItemBuilder():GsonBuilder{
        val builder = GsonBuilder().apply{
            registerTypeAdapter(DataItemsData::class.java, DataItemsDataDeserializer())
            registerTypeAdapter(DataItems::class.java, DataItemsDeserializer())
            setPrettyPrinting()
        };
        return builder;
    }

    override fun isValid(dataSource: String): Boolean {
        try{
            val builder = getDataItemBuilder()
            var gson = builder.create()
            dataItems = gson.fromJson<DataItems>(dataSource,DataItems::class.java)
            return true
        }catch (e:Exception){
        }
        return false
    }

    override fun isValid(dataSource: InputStreamReader): Boolean {
        try{
            val builder = getDataItemBuilder()
            var gson = builder.create()
            dataItems = gson.fromJson<DataItems>(dataSource,DataItems::class.java)
            return true
        }catch (e:Exception){
            e.message?.let {
                AnalyticsLogging.e(TAG, it)
            }
        }
        return false
    }

    override fun getData(): DataItems {
        return dataItems
    }

    override fun getFileName(): String {
        return "data_items.json"
    }
}
