/*
 * Keeps one in-memory key-to-value map shared through the companion object. getAttribute and
 * isExist search by value across all entries, so with duplicate values the key returned depends on
 * HashMap iteration order.
 */
package com.zenrivio.solnovik.hashing

class SharedPrefDbHelper {
    companion object {
        private var localCache : MutableMap<String,String?> = HashMap()
        fun getAttribute(hashingValue: String?):String?
        {
            for ((key, value) in localCache) {
                if (hashingValue == value) {
                    return key
                }
            }
            return null
        }

        fun isExist(key: String?):Boolean
        {
            return localCache.containsValue(key)
        }
        fun setAttribute(key:String,value:String?)
        {
            localCache.put(key,value)
        }
    }
}
