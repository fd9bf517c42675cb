/*
 * Keeps values in the "csp_k_store" preferences without any key. store swaps each adjacent pair of
 * characters, encodes the result with the platform default charset and Base64, and writes it. get
 * reverses both steps. initialize needs no setup and always reports success.
 */
package com.zenrivio.encryption.security.store

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.zenrivio.encryption.logging.Logging
import com.zenrivio.encryption.storage.PreferencesSettings

/**
 * This implementation uses badly encoded shared preferences.
 */
class CSPSecureKeyStoreImpl_API17(aContext: Context) : PreferencesSettings(aContext, prefsName), CSPSecureKeyStore {
    private val tag = CSPSecureKeyStoreImpl_API17::class.java.simpleName

    companion object {
        private val prefsName: String = "csp_k_store"
    }

    /**
     * Swaps characters 0↔1, 2↔3 and so on, and an odd last character stays in place, e.g. "abcde"
     * → "badce". Applying it twice restores the input, which is how get undoes store. Null input
     * gives null.
     */
    private fun swapCharPairs(input: String?): String? {
        val length = input?.length
        val chars = input?.toCharArray()
        if (length != null && chars != null) {
            var k = 0
            while (k + 1 < length) {
                val c: Char = chars[k]
                chars[k] = chars[k + 1]
                chars[k + 1] = c
                k = k + 2
            }
        }
        return if (chars != null) String(chars) else null
    }

    override fun get(aKey: String?): String? {
        var value: String? = getString(aKey, null);

        // Empty or missing values are returned as they are, without decoding.
        if (!TextUtils.isEmpty(value)) {
            val dec = Base64.decode(value, Base64.DEFAULT)
            val dval = String(dec)
            value = swapCharPairs(dval)
        } else if (value != null)
            Logging.d("$tag" + "get Key is : ", value);
        return value
    }

    override fun remove(aKey: String?) {
        transaction().remove(aKey).apply()
    }

    override fun store(aKey: String?, aSecureData: String?) {
        // The !! makes a null value throw NullPointerException instead of being written.
        val enc = swapCharPairs(aSecureData)!!;
        val data = enc.toByteArray();
        val value = Base64.encodeToString(data, Base64.DEFAULT)
        transaction().putString(aKey, value).apply()
    }

    override fun initialize(aContext: Context?): Boolean {
        return true
    }
}
