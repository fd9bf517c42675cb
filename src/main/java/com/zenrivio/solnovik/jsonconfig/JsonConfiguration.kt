/*
 * Loads the analytics JSON configuration and exposes the parsed parts to the rest of the library.
 * initialize asks one cached JsonFileValidator to read the downloaded JSON folder, reads the
 * bundled assets instead when that read returns false, then copies six parsed objects into
 * lateinit fields. unitialize swaps those fields for empty placeholders, and deleteCache removes
 * the download folder. The constructor is private, so instances come through the companion
 * SingletonHolder given a Context.
 */
package com.zenrivio.solnovik.jsonconfig

import android.content.Context
import com.zenrivio.solnovik.IAnalyticsConfiguration
import com.zenrivio.solnovik.api.store.CoreDataStorage
import com.zenrivio.solnovik.data.DataParsingException
import com.zenrivio.solnovik.data.dataItems.DataItems
import com.zenrivio.solnovik.data.dataset.DatasetCatalog
import com.zenrivio.solnovik.data.dictionary.Dictionaries
import com.zenrivio.solnovik.data.events.Events
import com.zenrivio.solnovik.data.globalConfig.GlobalConfig
import com.zenrivio.solnovik.data.globalConfig.GlobalConfigData
import com.zenrivio.solnovik.data.profiles.Profiles
import com.zenrivio.solnovik.utils.FileUtil
import com.zenrivio.solnovik.utils.SingletonHolder
import java.io.IOException

class JsonConfiguration private constructor(val context: Context):IAnalyticsConfiguration {

    @Throws(DataParsingException::class, IOException::class)
    override fun initialize(): Boolean {
        val validator = getJsonValidator()
        // Prefer downloaded JSON files, fall back to the bundled assets
        if(!validator.readFrom(FileUtil.getDownLoadJsonFilesPath(context))){
            validator.readFromAssets()
        }
        // The fields are assigned only after reading finishes, and reading any of them before this
        // point throws UninitializedPropertyAccessException.
        events = validator.getEvents()
        profile = validator.getProfile()
        dictionaries = validator.getDictonaries()
        catalog = validator.getDataSetCatalog()
        dataItems = validator.getDataItems()
        globalConfig = validator.getGlobalConfig()
        return true
    }

    companion object: SingletonHolder<JsonConfiguration,Context>(::JsonConfiguration)

    final lateinit var globalConfig: GlobalConfig

    internal final lateinit var events: Events

    internal final lateinit var profile: Profiles

    internal final lateinit var dictionaries: Dictionaries

    internal final lateinit var catalog : DatasetCatalog

    final lateinit var dataItems: DataItems

    private var validator: JsonFileValidator? = null

    val TAG = JsonConfiguration::class.java.simpleName

    fun getChecksum():String{
       return CoreDataStorage(context).getChecksum()
    }

    fun getJsonValidator(): JsonFileValidator {
        // The validator is created on first use and reused, so later initialize calls work with
        // the same validator instance.
        if(null == validator){
            validator = JsonFileValidator(context)
        }
        return validator!!
    }

    fun unitialize() {

        // Placeholders with an empty first argument and empty maps keep every field initialized,
        // so reads after this return empty objects instead of throwing.
        events = Events("", hashMapOf())
        profile = Profiles("", hashMapOf())
        dictionaries = Dictionaries("", null)
        catalog = DatasetCatalog("", hashMapOf())
        dataItems = DataItems("", hashMapOf())
        globalConfig = GlobalConfig("", GlobalConfigData(hashMapOf(), false, "", "", ""))

    }

    fun deleteCache(){
        FileUtil.deleteFolderAndFiles(FileUtil.getDownLoadFolderPath(context))
    }
}
