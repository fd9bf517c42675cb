/*
 * Builds the list of secure stores once per process and keeps it cached. On the first call it
 * checks two preference files for a "fm_k_store" entry. It adds the preference-based store for the
 * older file and the keystore-backed store for the newer one, in that order. If neither entry is
 * present, it falls back to the preference-based store alone. Later calls return the same cached
 * list object.
 */
package com.zenrivio.encryption.security.store

import android.content.Context
import android.content.SharedPreferences
import com.zenrivio.encryption.logging.Logging

class CSPSecureKeyStoreFactory {

    companion object {
        private val tag = CSPSecureKeyStoreFactory::class.java.simpleName
        private val keyAlias: String = "secureKey"
        /**
         * Filled on the first call and never cleared here, so every later call returns this same
         * list.
         */
        private var keyStores: ArrayList<CSPSecureKeyStore> = ArrayList()

        /**
         * Synchronized on the companion so that two concurrent first calls cannot both fill the
         * list and add duplicate stores.
         */
        @Synchronized
        fun getKeyStore(aContext: Context): ArrayList<CSPSecureKeyStore> {
            run {
                if (keyStores.isNotEmpty()) {
                    Logging.d(tag, "return cached keystore")
                    return keyStores
                }

                val oldPrefsName: String = "csp_k_store"
                val prefsName: String = "csp_k_store_e"
                val oldPrefs: SharedPreferences = aContext.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);
                val prefs: SharedPreferences = aContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

                // "-1" is the default returned when the entry is absent, so any other value marks
                // that preference file as in use.
                val oldStoreKey: String? = oldPrefs.getString("fm_k_store", "-1")
                val storeKey: String? = prefs.getString("fm_k_store", "-1")
                if (oldStoreKey != "-1") {
                    val store = CSPSecureKeyStoreImpl_API17(aContext)
                    store.initialize(aContext)
                    keyStores.add(store)
                }

                if (storeKey != "-1") {
                    // This store is not initialized here, unlike the preference-based ones, so its
                    // key pair is created only when a caller runs initialize.
                    val store18: CSPSecureKeyStoreImpl = CSPSecureKeyStoreImpl(aContext, keyAlias)
                    keyStores.add(store18)
                    Logging.d(tag, "KeyStore csp_k_store_e :"+store18)
                }

                // Fall back to the preferences based store when no store was set up yet
                if (keyStores.isEmpty()) {
                    val store = CSPSecureKeyStoreImpl_API17(aContext)
                    store.initialize(aContext)
                    keyStores.add(store)
                }

            }
            return keyStores
        }
    }
}
