/*
 * Versioned string lookups by scope; each lookup returns null when data, the scope's map or the
 * key is absent.
 */
package com.zenrivio.solnovik.data.dictionary

data class Dictionaries (
    var version: String,
    var data: DictionariesData?
) {
    fun globalValue(param: String): String? = data?.global?.let { it[param] }
    fun eventValue(param: String): String? = data?.event?.let { it[param] }
    /**
     * Two-step lookup: first the named profile's table, then the parameter within it.
     */
    fun profileValue(profile: String, param: String): String? = data?.profile?.get(profile)?.let { it[param] }
}
