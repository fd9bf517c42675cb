/*
 * Parses dictionary JSON with Gson and keeps the result for later reads. Callers pass a string or
 * reader to isValid, which stores the parsed Dictionaries on success; getData then returns that
 * stored value, and calling it before any successful isValid throws because the lateinit field is
 * still unset.
 */
package com.zenrivio.solnovik.jsonconfig

import com.google.gson.GsonBuilder
import com.zenrivio.solnovik.data.IDataProvider
import com.zenrivio.solnovik.data.dictionary.Dictionaries
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import java.io.InputStreamReader

class DictionaryDataProvider :IDataProvider<Dictionaries>{

    /**
     * Assigned only when a parse succeeds; each later successful parse replaces it.
     */
    private lateinit var dictionary: Dictionaries
    private val TAG = DictionaryDataProvider::class.java.simpleName

    private fun getDictionaryBuilder():GsonBuilder{
        return GsonBuilder().setPrettyPrinting()
    }

    override fun isValid(dataSource: String): Boolean {
        try {
            val builder = getDictionaryBuilder()
            var gson = builder.create()
            dictionary = gson.fromJson<Dictionaries>(dataSource,Dictionaries::class.java)
            return true
        } catch (e:Exception){
        }
        return false
    }

    /**
     * Unlike the string overload, a failure here logs the exception message, when it has one,
     * before returning false.
     */
    override fun isValid(dataSource: InputStreamReader): Boolean {
        try {
            val builder = getDictionaryBuilder()
            var gson = builder.create()
            dictionary = gson.fromJson<Dictionaries>(dataSource,Dictionaries::class.java)
            return true
        } catch (e:Exception){
            e.message?.let {
                AnalyticsLogging.e(TAG, it)
            }
        }
        return false
    }

    override fun getData(): Dictionaries {
        return dictionary
    }

    override fun getFileName(): String {
        return "dictionary.json"
    }
}
