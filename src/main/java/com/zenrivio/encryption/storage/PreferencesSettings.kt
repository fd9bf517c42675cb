/*
 * Wraps an Android SharedPreferences file as a BaseSettings storage: reads go straight to the
 * wrapped preferences, and writes go through a transaction built around its Editor. At
 * construction the object registers itself as a change listener, passes each non-null changed key
 * to notifyListeners, and unregisters in finalize. When the stored type does not match, the typed
 * getters read the value as a string and parse it, and return the default if that also fails.
 */
package com.zenrivio.encryption.storage

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet

open class PreferencesSettings constructor(context: Context, name:String , sharedPreferences:SharedPreferences): BaseSettings(context, name), SharedPreferences.OnSharedPreferenceChangeListener {
    lateinit var mSharedPreferences : SharedPreferences

    init {
        mSharedPreferences = sharedPreferences
        // This registration lets onSharedPreferenceChanged relay edits made through any editor of
        // the same file, not only through transaction().
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }
    /**
     * Opens a private-mode preferences file whose file name is the settings name.
     */
    constructor(context: Context, name : String) : this(context, name, context.getSharedPreferences(name, Context.MODE_PRIVATE))

    /**
     * The name is read from the "name" attribute with no namespace.
     */
    constructor(context:Context, attrs: AttributeSet):
            this(context, attrs.getAttributeValue(null, "name"))

    override fun contains(key: String?): Boolean {
        return mSharedPreferences.contains(key)
    }

    fun finalize() {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun getAll(): Map<String, *>? {
        return mSharedPreferences.all
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return try {
            mSharedPreferences.getBoolean(key, defValue)
        } catch (e: ClassCastException) {
            // stored under another type
            try {
                // If "true" was stored as a string, getBoolean throws and this parses it to true.
                // Any other string, such as "yes", parses to false rather than to defValue.
                val value = mSharedPreferences.getString(key, defValue.toString())
                value!!.toBoolean()
            }
            catch (e: Exception) {
                defValue
            }
        }
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return try {
            mSharedPreferences.getFloat(key, defValue)
        }
        catch (e: ClassCastException) { // stored under another type
            try {
                val value = mSharedPreferences.getString(key, defValue.toString())
                // For example, a stored "1.5" gives 1.5f, while "abc" throws NumberFormatException
                // and falls to defValue.
                value!!.toFloat()
            }
            catch (e: Exception) {
                defValue
            }
        }
    }

    override fun getInt(key: String?, defValue: Int): Int {
        try {
            return mSharedPreferences.getInt(key, defValue)
        }
        catch (e: ClassCastException) { // stored under another type
            try {
                val value = mSharedPreferences.getString(key, defValue.toString())
                // A null or non-numeric string makes parseInt throw, and the empty catch lets
                // control fall through to defValue.
                return Integer.parseInt(value)
            }
            catch (e: Exception) { }
        }

        // Reached only when both the typed read and the string fallback failed.
        return defValue
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return try {
            mSharedPreferences.getLong(key, defValue)
        }
        catch (e: ClassCastException) { // stored under another type
            try {
                val value = mSharedPreferences.getString(key, defValue.toString())
                // A stored "42" gives 42L, and an unparseable string falls back to defValue.
                value!!.toLong()
            }
            catch (e: Exception) {
                defValue
            }
        }
    }

    override fun getString(key: String?, defValue: String?): String? {
        return try {
            mSharedPreferences.getString(key, defValue)
        }
        catch (e: ClassCastException) { // stored under another type
            // A missing key returns defValue without throwing, so this branch runs only for an
            // existing non-string value. For example, an Int 5 becomes "5", and a set becomes its
            // bracketed list text.
            mSharedPreferences.all[key].toString() // handle all other as string
        }
    }

    @TargetApi(11)
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return try {
            mSharedPreferences.getStringSet(key, defValues)
        } catch (e: ClassCastException) {
            // There is no string fallback here, so any mismatched type yields defValues.
            defValues
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Null keys are dropped so listeners only ever receive a real key.
        if (key != null) notifyListeners(key)
    }

    @SuppressLint("CommitPrefEdits")
    override fun transaction(): SettingsStorage.Transaction {
        // The editor is not committed here. Nothing is written until the caller invokes apply or
        // commit on the returned transaction.
        val editor = mSharedPreferences.edit()

        return SharedPreferencesTransaction(editor)
    }

    /**
     * Each put, remove and clear only stages a change on the editor and returns this for chaining.
     */
    class SharedPreferencesTransaction (private val editor: SharedPreferences.Editor) : SettingsStorage.Transaction {

        override fun owner(): SettingsStorage? {
            return null // no owning storage is tracked
        }

        override fun apply() {
            // Writes in the background and reports no result, unlike commit, which writes
            // synchronously and returns whether it succeeded.
            editor.apply()
        }

        override fun clear(): SettingsStorage.Transaction {
            editor.clear()

            return this
        }

        override fun commit(): Boolean {
            return editor.commit()
        }

        override fun putBoolean(key: String?, value: Boolean): SettingsStorage.Transaction? {
            editor.putBoolean(key, value)
            return this
        }

        override fun putFloat(key: String?, value: Float): SettingsStorage.Transaction? {
            editor.putFloat(key, value)
            return this
        }

        override fun putInt(key: String?, value: Int): SettingsStorage.Transaction? {
            editor.putInt(key, value)
            return this
        }

        override fun putLong(key: String?, value: Long): SettingsStorage.Transaction? {
            editor.putLong(key, value)
            return this
        }

        override fun putString(key: String?, value: String?): SettingsStorage.Transaction {
            editor.putString(key, value)
            return this
        }

        @TargetApi(11)
        override fun putStringSet(key: String?, values: MutableSet<String>?): SettingsStorage.Transaction? {
            editor.putStringSet(key, values)
            return this
        }

        override fun remove(key: String?): SettingsStorage.Transaction {
            editor.remove(key)
            return this
        }

    }
}
